/*
 * Builds one annotation-configured Spring context at container startup and shares it between the
 * root listener, three filter proxies and the dispatcher servlet, registering the filters before
 * the servlet.
 */
package com.veldeza.boot;

import com.veldeza.master.spring.SrMasterDaoConfiguration;

import javax.servlet.FilterRegistration;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;

import org.springframework.web.WebApplicationInitializer;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.request.RequestContextListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * What the servlet container calls: one Spring context for the whole web service, its filters
 * and the dispatcher servlet.
 */
public class WebAppInitializer implements WebApplicationInitializer {

	/**
	 * Filter beans in their @Order: ResponseFilter (1), ApiRestResponseFilter (2), ApiRestLoggingFilter (3).
	 */
	private static final String[] FILTERS = { "ResponseFilter", "ApiRestResponseFilter", "ApiRestLoggingFilter" };

	@Override
	public void onStartup(ServletContext servletContext) {
		AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
		context.register(Config.class, AOPConfig.class, SrMasterDaoConfiguration.class);
		context.scan("com.veldeza.company.ws", "com.veldeza.master.ws", "com.veldeza.webcommon", "com.veldeza.ws");
		servletContext.addListener(new ContextLoaderListener(context));
		// the filters run before the dispatcher and read the request through RequestContextHolder
		servletContext.addListener(new RequestContextListener());

		for (String filter : FILTERS) {
			// Each proxy looks up the bean of the same name in the context, and the filters run in
			// array order because every mapping is added after the ones before it.
			FilterRegistration.Dynamic registration = servletContext.addFilter(filter, new DelegatingFilterProxy(filter, context));
			// Every filter in the chain must support async for the dispatcher's async requests to
			// work.
			registration.setAsyncSupported(true);
			// Null dispatcher types means the filters only see plain REQUEST dispatches, not
			// forwards, includes or error dispatches.
			registration.addMappingForUrlPatterns(null, true, "/*");
		}

		ServletRegistration.Dynamic dispatcher = servletContext.addServlet("dispatcher", new DispatcherServlet(context));
		dispatcher.setLoadOnStartup(1);
		dispatcher.setAsyncSupported(true);
		dispatcher.addMapping("/");
		// The one-argument constructor leaves file and request sizes unlimited.
		dispatcher.setMultipartConfig(new MultipartConfigElement(""));
	}
}
