/*
 * Builds instances of a public, concrete bean class from ParameterRow data by matching column
 * names to setter names. The constructor validates the class and scans its public one-argument
 * setters once, keeping for each lowercased property name the setter whose parameter type converts
 * best. convert then creates a fresh bean per row, normalizes each column name and passes the
 * converted string value to the matching setter. Dates and timestamps use the instance's date
 * format, or the global type-handler format when none is set.
 */
package com.syrabex.protocol.data;

import com.syrabex.AbstractXBConfig;
import com.syrabex.TypeHandlerConfig;
import com.syrabex.util.DataConverter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DefaultBeanConvertor<B> implements ParameterRowConvertor<B> {

    /**
     * Caches a setter together with its parameter type and priority, so convert needs no further
     * reflection lookups per row.
     */
    private static class MethodInfo {
        private Method method;
        private Class<?> parameterClass;
        private int convertPriority;

        public MethodInfo(Method method, Class<?> parameterClass, int convertPriority) {
            this.method = method;
            this.parameterClass = parameterClass;
            this.convertPriority = convertPriority;
        }

        public Method getSetterMethod() {
            return this.method;
        }

        public Class<?> getParameterClass() {
            return this.parameterClass;
        }

        public int getConvertPriority() {
            return this.convertPriority;
        }
    }

    private Class<B> beanClass;
    private Map<String, MethodInfo> beanField;
    private String dateFormat;

    /**
     * Rejects null, interfaces, abstract and non-public classes up front; convert additionally
     * needs an accessible no-arg constructor.
     */
    public DefaultBeanConvertor(Class<B> beanClass) {
        if (beanClass == null) {
            throw new NullPointerException("BeanClass must be not null");
        }
        int classModifier = beanClass.getModifiers();
        if (Modifier.isInterface(classModifier) || Modifier.isAbstract(classModifier)) {
            throw new IllegalArgumentException("BeanClass can not be abstract class");
        }

        if (!Modifier.isPublic(classModifier)) {
            throw new IllegalArgumentException("BeanClass must be public class");
        }

        this.beanClass = beanClass;
        init();
    }

    public String getDateFormat() {
        return this.dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    private void init() {
        Map<String, MethodInfo> field = new HashMap<String, MethodInfo>();
        // Classes from the bootstrap loader report a null loader, so for them only declared
        // methods are scanned; for all other classes getMethods also picks up inherited public
        // setters.
        boolean includeSuperClass = beanClass.getClassLoader() != null;
        Method[] methods = includeSuperClass ? beanClass.getMethods() : beanClass.getDeclaredMethods();
        for (Method method : methods) {
            if (!Modifier.isPublic((method.getModifiers()))) {
                continue;
            }
            String name = method.getName();
            // Lowercasing makes the match case-insensitive: setUserName becomes "setusername" and
            // then the key "username".
            name = name.toLowerCase();
            if (!name.startsWith("set")) {
                continue;
            }
            Class<?>[] paramTypes = method.getParameterTypes();
            if (paramTypes == null || paramTypes.length != 1) {
                continue;
            }
            // Only String, the listed wrapper types, Date and Timestamp get a priority; primitive
            // parameters such as int return -1 and the setter is skipped.
            int priority = getConvertPriority(paramTypes[0]);
            if (priority == -1) {
                continue;
            }
            name = name.substring(3);
            // among overloaded setters, keep the one with the lowest priority value
            MethodInfo oldInfo = field.get(name);
            // With equal priority the setter seen later replaces the earlier one, as with
            // setAge(Integer) and setAge(Long), which both have priority 2.
            if (oldInfo != null && oldInfo.getConvertPriority() < priority) {
                continue;
            }
            field.put(name, new MethodInfo(method, paramTypes[0], priority));
        }
        beanField = field;
    }

    /**
     * Each call returns a new bean; columns with no matching setter are ignored, and reflection
     * failures are rethrown unchecked.
     */
    public B convert(ParameterRow row) {
        B beanInstance = null;
        try {
            beanInstance = beanClass.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        try {
            String[] columnNames = row.getColumnNames();
            for (String columnName : columnNames) {
                // Underscores and hyphens are dropped, so "USER_NAME" and "user-name" both become
                // "username" and reach setUserName.
                String key = columnName.toLowerCase().replaceAll("[_-]", "");
                MethodInfo methodInfo = beanField.get(key);
                if (methodInfo == null) {
                    continue;
                }

                String data = row.getValue(columnName);
                Method method = methodInfo.getSetterMethod();
                Class<?> parameterType = methodInfo.getParameterClass();

                Object value = convertValue(data, parameterType);
                method.invoke(beanInstance, value);
            }
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }

        return beanInstance;
    }

    /**
     * Lower values are preferred when a property has several setters: String 1, the numeric and
     * Boolean wrappers 2, Date and Timestamp 3, and anything else -1, meaning unsupported.
     */
    private int getConvertPriority(Class<?> parameterType) {
        if (parameterType == String.class) {
            return 1;
        } else if (parameterType == Boolean.class ||
                parameterType == Short.class ||
                parameterType == Integer.class ||
                parameterType == Long.class ||
                parameterType == Double.class ||
                parameterType == BigDecimal.class) {
            return 2;
        } else if (parameterType == Date.class ||
                parameterType == Timestamp.class) {
            return 3;
        }

        return -1;
    }

    private Object convertValue(String data, Class<?> parameterType) {
        // A missing or empty value yields null, so the setter is still called and the property is
        // set to null rather than left at its default.
        if (data == null || "".equals(data)) {
            return null;
        }

        if (parameterType == String.class) {
            return data;
        } else if (parameterType == Boolean.class) {
            return new Boolean(DataConverter.toBoolean(data));
        } else if (parameterType == Short.class) {
            return new Short(DataConverter.toShort(data));
        } else if (parameterType == Integer.class) {
            return new Integer(DataConverter.toInt(data));
        } else if (parameterType == Long.class) {
            return new Long(DataConverter.toLong(data));
        } else if (parameterType == Double.class) {
            return new Double(DataConverter.toDouble(data));
        } else if (parameterType == BigDecimal.class) {
            return DataConverter.toBigDecimal(data);
        }

        // Given the types init accepts, only Date and Timestamp get this far; the instance format
        // takes precedence over the one from AbstractXBConfig.
        String dateFormat = this.getDateFormat();
        if (dateFormat == null) {
            AbstractXBConfig config = AbstractXBConfig.getInstance();
            TypeHandlerConfig typeHandlerConfig = config.getTypeHandlerConfig();
            if (typeHandlerConfig != null) {
                dateFormat = typeHandlerConfig.getDateformat();
            }
        }

        if (parameterType == Date.class) {
            if (dateFormat == null) {
                // With no format from either source the conversion fails rather than guessing a
                // pattern.
                throw new UnsupportedOperationException("date format is not defined");
            }
            return DataConverter.toDate(data, dateFormat);
        } else if (parameterType == Timestamp.class) {
            if (dateFormat == null) {
                throw new UnsupportedOperationException("date format is not defined");
            }
            return DataConverter.toTimestamp(data, dateFormat);
        }

        return null;
    }
}
