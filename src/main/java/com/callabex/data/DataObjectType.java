package com.callabex.data;

/**
 * The kinds of object the data API stores.
 */
public enum DataObjectType {
  FILE,
  DIRECTORY
}
