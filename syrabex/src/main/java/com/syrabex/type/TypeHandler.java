/*
 * Turns values into strings: null stays null, Date instances are formatted with the date pattern
 * from the type handler configuration, and anything else uses toString. Each thread keeps its own
 * SimpleDateFormat, because that class is not thread-safe.
 */
package com.syrabex.type;

import com.syrabex.AbstractXBConfig;
import com.syrabex.TypeHandlerConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TypeHandler
{
	private static final ThreadLocal<SimpleDateFormat> simpledateformat = new ThreadLocal<SimpleDateFormat>()
	{
		@Override
		protected SimpleDateFormat initialValue()
		{
			return new SimpleDateFormat("yyyyMMddHHmmss");
		}
	};
	
	private TypeHandler() 
	{
	
	}
	
	private static SimpleDateFormat getDateFormatter()
	{
		AbstractXBConfig xbConfig = AbstractXBConfig.getInstance();
		TypeHandlerConfig typeHandlerConfig = xbConfig.getTypeHandlerConfig();
		String dateformat = typeHandlerConfig.getDateformat();
		SimpleDateFormat simpleDateFormat = simpledateformat.get();
		// The cached formatter starts with the pattern yyyyMMddHHmmss and is replaced whenever the
		// configured pattern differs, so a pattern change takes effect on each thread's next call.
		if (!dateformat.equals(simpleDateFormat.toPattern()))
		{
			simpleDateFormat = new SimpleDateFormat(dateformat);
			simpledateformat.set(simpleDateFormat);
		}
		return simpleDateFormat;
	}
	
	public static String toString(Object value)
	{
		if(value == null)
		{
			return null;
		}
		
		if(Date.class.isAssignableFrom(value.getClass()))
		{
			SimpleDateFormat formatter = getDateFormatter();
			return formatter.format((Date)value);
		}
		
		return value.toString();
	}
	
}
