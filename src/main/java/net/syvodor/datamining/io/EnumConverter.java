package net.syvodor.datamining.io;

import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.ParameterException;

import java.lang.reflect.ParameterizedType;
import java.util.Arrays;

/**
 * Converts the name of an enum constant to the constant. A subclass names the enum as its type argument.
 */
public class EnumConverter<T extends Enum<T>> implements IStringConverter<T> {
	private final Class<T> type;

	@SuppressWarnings("unchecked")
	protected EnumConverter() {
		type = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}

	@Override
	public T convert(String value) {
		for (T constant : type.getEnumConstants())
			if (constant.name().equals(value))
				return constant;
		throw new ParameterException("Invalid value '" + value + "', valid values: " + Arrays.toString(type.getEnumConstants()));
	}
}
