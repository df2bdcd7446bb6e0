package com.elranix.glam.utils;

import com.elranix.krest.manager.api.KrestManJAXBContextProvider;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.json.JSONConfiguration;

import org.codehaus.jackson.map.AnnotationIntrospector;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.introspect.JacksonAnnotationIntrospector;
import org.codehaus.jackson.xc.JaxbAnnotationIntrospector;

public class JsonUtils {

	public static ObjectMapper generateMapper() {
		DefaultClientConfig m_Clientcfg = new DefaultClientConfig();
		m_Clientcfg.getClasses().add(KrestManJAXBContextProvider.class);
		
		m_Clientcfg.getFeatures().put( JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE );
		
		ObjectMapper mapper = new ObjectMapper();
		
        AnnotationIntrospector introspector = new AnnotationIntrospector.Pair(
                new JaxbAnnotationIntrospector(), new JacksonAnnotationIntrospector());
        
        //make deserializer use JAXB annotations, then Jackson annotations
        mapper.getDeserializationConfig().setAnnotationIntrospector(introspector);
        	//make serializer use JAXB annotations, then Jackson annotations
        mapper.getSerializationConfig().setAnnotationIntrospector(introspector);
        
		return mapper;

	}

}
