package com.elranix.glam.start;

import com.sun.jersey.api.core.InjectParam;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.ConstructorArgumentValues.ValueHolder;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.core.GenericTypeResolver;
import org.springframework.core.Ordered;
import org.springframework.core.PriorityOrdered;
import org.springframework.util.ClassUtils;

/**
 * Takes out of the web service's Spring context every bean that cannot be made from the classes in
 * the build, so that the service starts with what compiles and each bean and resource joins as soon
 * as its classes are built:
 * <ul>
 * <li>a bean whose class is not in the build, and a bean that refers to such a bean (a reference
 * inside a list, set or map is only taken out of that collection);</li>
 * <li>a bean (a Jersey resource or a bean injected into one) with an @InjectParam field that names
 * no bean, or whose type no bean has (Jersey refuses to start the whole application then), or with
 * a required @Autowired field that no bean matches.</li>
 * </ul>
 * Each bean taken out is logged with the reason.
 */
public class UnbuildableBeanFilter implements BeanDefinitionRegistryPostProcessor, BeanClassLoaderAware, PriorityOrdered {

    private static final Logger logger = Logger.getLogger(UnbuildableBeanFilter.class);

    private ClassLoader classLoader = ClassUtils.getDefaultClassLoader();

    private final Map<String, String> removed = new LinkedHashMap<String, String>();

    @Override
    public void setBeanClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE;
    }

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
        boolean changed = true;
        // repeat until no bean is left that needs a removed one
        while (changed) {
            changed = false;
            for (String name : registry.getBeanDefinitionNames()) {
                String reason = definitionReason(registry.getBeanDefinition(name));
                if (reason != null) {
                    remove(registry, name, reason);
                    changed = true;
                }
            }
        }
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        if (!(beanFactory instanceof BeanDefinitionRegistry)) {
            return;
        }
        BeanDefinitionRegistry registry = (BeanDefinitionRegistry) beanFactory;
        boolean changed = true;
        while (changed) {
            changed = false;
            for (String name : beanFactory.getBeanDefinitionNames()) {
                BeanDefinition bd = beanFactory.getBeanDefinition(name);
                if (bd.getFactoryMethodName() != null || bd.getBeanClassName() == null) {
                    continue;
                }
                Class<?> beanClass;
                try {
                    beanClass = ClassUtils.forName(bd.getBeanClassName(), classLoader);
                } catch (Throwable ex) {
                    continue;
                }
                String reason = injectionReason(beanFactory, beanClass);
                if (reason != null) {
                    remove(registry, name, reason);
                    changed = true;
                }
            }
        }
        for (Map.Entry<String, String> e : removed.entrySet()) {
            logger.warn("Bean '" + e.getKey() + "' left out: " + e.getValue());
        }
    }

    private void remove(BeanDefinitionRegistry registry, String name, String reason) {
        registry.removeBeanDefinition(name);
        removed.put(name, reason);
    }

    /**
     * Why the fields that Jersey (@InjectParam) or Spring (@Autowired) fill cannot be filled, or
     * null.
     */
    private String injectionReason(ConfigurableListableBeanFactory beanFactory, Class<?> beanClass) {
        for (Class<?> c = beanClass; c != null && c != Object.class; c = c.getSuperclass()) {
            Field[] fields;
            try {
                fields = c.getDeclaredFields();
            } catch (Throwable ex) {
                return "class " + c.getName() + " cannot be loaded: " + ex;
            }
            for (Field f : fields) {
                InjectParam ip = f.getAnnotation(InjectParam.class);
                if (ip != null) {
                    String name = ip.value();
                    if (name != null && name.length() > 0) {
                        if (!beanFactory.containsBean(name)) {
                            return "field " + f.getName() + " needs bean '" + name + "'";
                        }
                    } else if (!hasBeanOfType(beanFactory, f.getType())) {
                        return "field " + f.getName() + " needs a bean of type " + f.getType().getName();
                    }
                }
                Autowired aw = f.getAnnotation(Autowired.class);
                if (aw != null && aw.required() && !hasBeanOfType(beanFactory, f.getType())) {
                    return "field " + f.getName() + " needs a bean of type " + f.getType().getName();
                }
            }
        }
        return null;
    }

    /**
     * True when a bean has the type, or a factory bean makes objects of it (read from its class
     * without making the factory).
     */
    private boolean hasBeanOfType(ConfigurableListableBeanFactory beanFactory, Class<?> type) {
        if (beanFactory.getBeanNamesForType(type, true, false).length > 0) {
            return true;
        }
        for (String name : beanFactory.getBeanDefinitionNames()) {
            BeanDefinition bd = beanFactory.getBeanDefinition(name);
            if (bd.getFactoryMethodName() != null || bd.getBeanClassName() == null) {
                continue;
            }
            try {
                Class<?> c = ClassUtils.forName(bd.getBeanClassName(), classLoader);
                if (FactoryBean.class.isAssignableFrom(c)) {
                    Class<?> made = GenericTypeResolver.resolveTypeArgument(c, FactoryBean.class);
                    if (made != null && type.isAssignableFrom(made)) {
                        return true;
                    }
                }
            } catch (Throwable ex) {
                // a class that cannot be loaded makes nothing
            }
        }
        return false;
    }

    /**
     * Why the bean cannot be made (a class not in the build, a needed bean left out), or null.
     * Collection entries that refer to a left-out bean are dropped from their collection.
     */
    private String definitionReason(BeanDefinition bd) {
        String className = bd.getBeanClassName();
        if (className != null && !className.contains("${") && !ClassUtils.isPresent(className, classLoader)) {
            return "class " + className + " is not in the build";
        }
        if (bd.getFactoryBeanName() != null && removed.containsKey(bd.getFactoryBeanName())) {
            return "needs bean '" + bd.getFactoryBeanName() + "'";
        }
        List<Object> values = new ArrayList<Object>();
        for (PropertyValue pv : bd.getPropertyValues().getPropertyValueList()) {
            values.add(pv.getValue());
        }
        for (ValueHolder vh : bd.getConstructorArgumentValues().getIndexedArgumentValues().values()) {
            values.add(vh.getValue());
        }
        for (ValueHolder vh : bd.getConstructorArgumentValues().getGenericArgumentValues()) {
            values.add(vh.getValue());
        }
        for (Object value : values) {
            String r = valueReason(value);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    private String valueReason(Object value) {
        if (value instanceof RuntimeBeanReference) {
            String ref = ((RuntimeBeanReference) value).getBeanName();
            return removed.containsKey(ref) ? "needs bean '" + ref + "'" : null;
        }
        if (value instanceof BeanDefinitionHolder) {
            return definitionReason(((BeanDefinitionHolder) value).getBeanDefinition());
        }
        if (value instanceof BeanDefinition) {
            return definitionReason((BeanDefinition) value);
        }
        if (value instanceof Collection) {
            for (Iterator<?> it = ((Collection<?>) value).iterator(); it.hasNext();) {
                if (valueReason(it.next()) != null) {
                    it.remove();
                }
            }
        }
        if (value instanceof Map) {
            for (Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator(); it.hasNext();) {
                Map.Entry<?, ?> e = it.next();
                if (valueReason(e.getKey()) != null || valueReason(e.getValue()) != null) {
                    it.remove();
                }
            }
        }
        return null;
    }
}
