package com.elranix.glam.utils;

import com.elranix.krest.manager.api.KrestManJAXBContextProvider;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.json.JSONConfiguration;

import org.codehaus.jackson.map.AnnotationIntrospector;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.introspect.JacksonAnnotationIntrospector;
import org.codehaus.jackson.xc.JaxbAnnotationIntrospector;

public class JsonUtils {

	public static ObjectMapper generateMapper() {
		DefaultClientConfig m_Clientcfg = new DefaultClientConfig();
		m_Clientcfg.getClasses().add(KrestManJAXBContextProvider.class);
		
		m_Clientcfg.getFeatures().put( JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE );
		
		ObjectMapper mapper = new ObjectMapper();
		
        // In the Pair, JAXB annotations are consulted first and Jackson annotations only where
        // JAXB has none, so JAXB wins on conflict.
        AnnotationIntrospector introspector = new AnnotationIntrospector.Pair(
                new JaxbAnnotationIntrospector(), new JacksonAnnotationIntrospector());
        
        //make deserializer use JAXB annotations, then Jackson annotations
        mapper.getDeserializationConfig().setAnnotationIntrospector(introspector);
        	//make serializer use JAXB annotations, then Jackson annotations
        mapper.getSerializationConfig().setAnnotationIntrospector(introspector);
        
		return mapper;

	}

	/**
	 * Same as generateMapper, but properties the target class does not have are skipped instead
	 * of failing the read.
	 */
	public static ObjectMapper generateIgnoringMapper() {
		// Built on generateMapper, so it uses the same JAXB-then-Jackson annotation order.
		ObjectMapper mapper = generateMapper();
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return mapper;
	}

}
