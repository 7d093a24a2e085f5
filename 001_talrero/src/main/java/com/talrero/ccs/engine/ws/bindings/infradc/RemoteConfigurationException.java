/*
 * Checked exception with only the implicit default constructor, so it carries no message.
 */
package com.talrero.ccs.engine.ws.bindings.infradc;

import java.io.Serializable;

public class RemoteConfigurationException extends Exception implements Serializable {}
