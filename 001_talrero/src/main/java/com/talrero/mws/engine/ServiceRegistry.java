package com.talrero.mws.engine;

/**
 * Specifies the interface for the service registry. 
 */ 
public interface ServiceRegistry {
  /**
   * Registers a service's interface with its implementation.
   * @param logicalService
   *            the interface class for the service   
   * @param serviceImpl
   *            the implementation object for the service
   */
  void register(Class logicalService, Object serviceImpl);
}
