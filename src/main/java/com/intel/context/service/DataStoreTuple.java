/*
 * A mutable bean filled through setters before createDataStore; only type can be read back here.
 */
package com.intel.context.service;

/**
 * The values required to create a data set: its type, its options and the schema of its values.
 */
public class DataStoreTuple {
  private String type, options, valueSchema;

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setOptions(String options) {
    this.options = options;
  }

  public void setValueSchema(String valueSchema) {
    this.valueSchema = valueSchema;
  }
}
