/*
 * Spring MVC setup: JSON is the default content type, multipart uploads go through the servlet
 * container, and ApiV2Interceptor runs only on /api/v2 paths.
 */
package com.veldeza.boot;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@EnableWebMvc
public class WebConfig implements WebMvcConfigurer {

    @Override
    public void configureContentNegotiation(ContentNegotiationConfigurer configurer) {
        // Used when a request does not state which media type it wants.
        configurer.defaultContentType(MediaType.APPLICATION_JSON);
    }

    /**
     * Uploads (MultipartFile parameters) through the servlet container's multipart support.
     */
    @Bean
    public StandardServletMultipartResolver multipartResolver() {
        return new StandardServletMultipartResolver();
    }

    @Bean
    public ApiV2Interceptor apiV2Interceptor() {
        return new ApiV2Interceptor();
    }

    /**
     * Token check and rate limit on the API v2 only.
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // In a @Configuration class, this call returns the managed bean rather than a new
        // instance; the pattern covers every path below /api/v2.
        registry.addInterceptor(apiV2Interceptor()).addPathPatterns("/api/v2/**");
    }
}
