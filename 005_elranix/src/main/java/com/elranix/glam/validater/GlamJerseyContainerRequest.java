/*
 * A Jersey ContainerRequestFilter whose filter method returns null for every request and does
 * nothing else.
 */
package com.elranix.glam.validater;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;

public class GlamJerseyContainerRequest
           implements ContainerRequestFilter {

    @Override
    public ContainerRequest filter(ContainerRequest request) {
        return null;
    }
    
    
    
}
