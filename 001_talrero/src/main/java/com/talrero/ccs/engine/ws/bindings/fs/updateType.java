package com.talrero.ccs.engine.ws.bindings.fs;

import java.io.Serializable;

/**
 * The type of the update to be applied to the repository.
 */
public class updateType implements Serializable {

  // UID
  private static final long serialVersionUID = 50L;

  // Type of modification
  public static final String _CREATE = "CREATE";
  /**
   * Shared constants; compare them with equals, because serialization can create new instances.
   */
  public static final updateType CREATE = new updateType(_CREATE);
  public static final String _UPDATE = "UPDATE";
  public static final updateType UPDATE = new updateType(_UPDATE);
  public static final String _DELETE = "DELETE";
  public static final updateType DELETE = new updateType(_DELETE);

  // Value of the enumeration
  private String value;

  /**
   * Constructor for the modify Modification type.
   * 
   * @param value
   */
  protected updateType(String value) {
    this.value = value;
  }

  /**
   * Initializes an enumerated value to the specified value. As it should be,
   * this will map to the constants defined by this class.
   * @param value
   * @return
   */
  public static updateType fromValue(String value) {
    
    // Matches the raw string exactly and is case-sensitive. A null value throws a
    // NullPointerException, not an IllegalArgumentException.
    if (value.equals(_CREATE)) {
      return CREATE;
    }
    
    if (value.equals(_UPDATE)) {
      return UPDATE;
    }
    
    if (value.equals(_DELETE)) {
      return DELETE;
    }
    
    // Any other string, such as "create", is rejected.
    throw new IllegalArgumentException(value + " is not a valid value");
    
  }

  /**
   * Initializes an enumerated value to the specified value. This method internally uses
   * the corresponding value of the specified string.
   * @param value
   * @return
   */
  public static updateType fromString(String value) {
    
    // Same as fromValue, because toString returns the stored value.
    if (value.equals(CREATE.toString())) {
      return CREATE;
    }
    
    if (value.equals(UPDATE.toString())) {
      return UPDATE;
    }
    
    if (value.equals(DELETE.toString())) {
      return DELETE;
    }
    
    throw new IllegalArgumentException(value + " is not a valid value");
    
  }

  /**
   * Returns the modifier's value.
   * @return
   */
  public String getValue() {
    return value;
  }

  /**
   * Returns the string representation of this modification type. 
   * The representation returned is as follows: 
   * createType: CREATE | UPDATE | DELETE
   * @return 
   */
  public String toString() {
    return value;
  }

  /**
   * Equality is based on the value string, so deserialized copies equal the constants.
   */
  public boolean equals(Object object) {
    
    if (!(object instanceof updateType)) {
      return false;
    }
    
    return ((updateType)object).getValue().equals(getValue());
    
  }

  /**
   * Consistent with equals, since toString returns the same value string.
   */
  public int hashCode() {
    return toString().hashCode();
  }
  
}
