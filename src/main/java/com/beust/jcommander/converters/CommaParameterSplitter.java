package com.beust.jcommander.converters;

import java.util.Arrays;
import java.util.List;

/**
 * Splits a parameter value at every comma.
 */
public class CommaParameterSplitter implements IParameterSplitter {
  /**
   * Recieves the value of the entire parameter, and should return a list of the
   * individual values.
   *
   * @param value The value of the parameter.
   */
  public List<String> split(String value) {
    return Arrays.asList(value.split(","));
  }
}
