package com.talrero.ccs.common.definition;

/**
 * Represents the element <validation> element in a
 * configuration definition file.  The element specifies
 * the fully qualified name of a java class used to
 * perform specific validation of the definition contents.
 *
 */
public class ConfigurationValidation {
    /**
     * This holds the fully qualified class name exactly as given. Nothing here loads the class or
     * checks that it exists.
     */
    private String validationClass;

    public String getValidationClass() {
        return validationClass;
    }

    public void setValidationClass(String name) {
        validationClass = name;
    }
}
