package com.elranix.glam.start;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Entity;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.hibernate.HibernateException;
import org.hibernate.cfg.AnnotationConfiguration;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * The Hibernate configuration of the web service: hibernate-sog-glam.cfg.xml as the daemons read
 * it, mapping the listed entity classes that are in the build (a listed class that is not is
 * logged and skipped) and then every other @Entity class under com.elranix in the build whose
 * entity name no mapped class has taken yet (logged), so the service maps what compiles.
 */
public class BuiltEntitiesConfiguration extends AnnotationConfiguration {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(BuiltEntitiesConfiguration.class);

    private static final String ENTITY_PACKAGE = "com.elranix";

    @Override
    protected AnnotationConfiguration doConfigure(Document doc) throws HibernateException {
        Set<String> listed = new HashSet<String>();
        Set<String> entityNames = new HashSet<String>();
        Element sessionFactory = doc.getRootElement().element("session-factory");
        List<Element> absent = new ArrayList<Element>();
        for (Object o : sessionFactory.elements("mapping")) {
            Element mapping = (Element) o;
            String className = mapping.attributeValue("class");
            if (className == null) {
                continue;
            }
            Class<?> c = load(className);
            if (c == null) {
                logger.warn("Entity " + className + " not mapped: the class is not in the build");
                absent.add(mapping);
            } else {
                listed.add(className);
                entityNames.add(entityName(c));
            }
        }
        for (Element mapping : absent) {
            sessionFactory.remove(mapping);
        }
        super.doConfigure(doc);

        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Entity.class));
        for (BeanDefinition bd : scanner.findCandidateComponents(ENTITY_PACKAGE)) {
            String className = bd.getBeanClassName();
            if (listed.contains(className)) {
                continue;
            }
            Class<?> c = load(className);
            if (c == null) {
                continue;
            }
            String name = entityName(c);
            if (!entityNames.add(name)) {
                logger.warn("Entity " + className + " not mapped: another mapped class has the entity name " + name);
                continue;
            }
            logger.info("Entity " + className + " mapped (not listed in the Hibernate settings)");
            addAnnotatedClass(c);
        }
        return this;
    }

    private static Class<?> load(String className) {
        try {
            return ClassUtils.forName(className, ClassUtils.getDefaultClassLoader());
        } catch (Throwable ex) {
            return null;
        }
    }

    private static String entityName(Class<?> c) {
        Entity entity = c.getAnnotation(Entity.class);
        return entity != null && entity.name().length() > 0 ? entity.name() : ClassUtils.getShortName(c);
    }
}
