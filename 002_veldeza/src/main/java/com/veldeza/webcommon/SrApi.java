/*
 * Wraps the context data resolved for one API call with a flag saying whether the call must be
 * forwarded to a company server. Static factories create the three forms: no context, local
 * handling and forwarding. Permission checks delegate to WebCommonUtils with the account and
 * permission list. Scope checks read ApiScope or ApiScopes annotations from a named method and
 * compare the built scope strings with the same permission list. Both checks need non-null context
 * data.
 */
package com.veldeza.webcommon;

import com.veldeza.common.enums.ModuleEnum;
import com.veldeza.common.sro_api.enums.SroApiScopeResourceEnum;
import com.veldeza.ws.annotations.ApiScope;
import com.veldeza.ws.annotations.ApiScopes;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.stream.Streams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SrApi {

	private static final Logger logger = LoggerFactory.getLogger(SrApi.class);
	
	/**
	 * Null means no context was found; contextNotFound reports exactly this.
	 */
	private final SrApiContextData contextData;
	private final boolean mustForwardRequest;


	public SrApi(SrApiContextData contextData, boolean mustForwardRequest) {
		super();
		this.contextData = contextData;
		this.mustForwardRequest = mustForwardRequest;
	}
	
	public boolean contextNotFound() {
		return contextData == null;
	}
	
	public SrApiContextData getContextData() {
		return contextData;
	}


	public boolean mustForwardRequest() {
		return mustForwardRequest;
	}
	
	
	
	public static SrApi buildContextNotFound() {
		return new SrApi(null, false);
	}
	
	public static SrApi buildNotForward(SrApiContextData contextData) {
		return new SrApi(contextData, false);
	}
	
	
	public static SrApi buildForward(SrApiContextData contextData) {
		return new SrApi(contextData, true);
	}
	
	/**
	 * Throws NullPointerException for an SrApi built by buildContextNotFound.
	 */
	public boolean checkPermission(ModuleEnum m) {
		return WebCommonUtils.checkPermission(m.getCode(), this.contextData.getAccount(), this.contextData.getPermissions());
	}

	/**
	 * Takes the first declared method with that name, so overloads are ambiguous and inherited
	 * methods are not seen; a method with no scope annotation is denied.
	 */
	public boolean checkScopes(Class<?> clazz, String methodName) {

		Method method = Arrays.stream(clazz.getDeclaredMethods())
				.filter(m -> m.getName().equals(methodName))
				.findFirst()
				.orElse(null);

		if (method == null) {
			return false;
		}

		// raccolgo gli scope richiesti

		Set<String> requiredScopes = new HashSet<>();
		// A single ApiScope always requires all of its built scopes; only ApiScopes can relax
		// this.
		boolean requireAll = true; // default

		if (method.isAnnotationPresent(ApiScope.class)) {
			ApiScope scope = method.getAnnotation(ApiScope.class);
			// An invalid annotation throws IllegalArgumentException out of checkScopes instead of
			// returning false.
			validateAnnotationScope(scope);
			requiredScopes.addAll(SroApiScopeResourceEnum.buildScopes(scope.resource(), scope.levels()));

		} else if (method.isAnnotationPresent(ApiScopes.class)) {
			ApiScopes multiple = method.getAnnotation(ApiScopes.class);

			Streams.of(multiple.value()).forEach(scope -> {

				validateAnnotationScope(scope);

				requiredScopes.addAll(
						SroApiScopeResourceEnum.buildScopes(scope.resource(), scope.levels())
				);
			});

			requireAll = multiple.requireAll();
		}

		// nessuno scope definito: accesso negato
		if (requiredScopes.isEmpty()) {
			return false;
		}


		List<String> mandatoryScopes =
				SroApiScopeResourceEnum.getMandatoryScopesAsString();

		// Mandatory scopes must all be held whatever requireAll says.
		boolean hasAllMandatory = mandatoryScopes.stream().allMatch(this::hasScope);

		if (!hasAllMandatory) {
			return false;
		}

		// verifico se l'utente ha i permessi richiesti dall'annotazione

		boolean granted;

		// With required {a, b} and permissions [a], requireAll gives false while anyMatch gives
		// true.
		if (requireAll) {

			granted = requiredScopes.stream()
					.allMatch(this::hasScope);

		} else {

			granted = requiredScopes.stream()
					.anyMatch(this::hasScope);
		}

		if (granted) {
			return true;
		}

		return false;
	}

	/**
	 * Verifica se lo scope richiesto è presente nei permessi
	 */
	private boolean hasScope(String requiredScope) {

		// Exact, case-sensitive list membership; the permissions list must be non-null.
		if (this.contextData.getPermissions().contains(requiredScope)) {
			return true;
		}

		return false;
	}

	/**
	 * Validazione annotation
	 */
	private void validateAnnotationScope(ApiScope annotation) {

		SroApiScopeResourceEnum resource = annotation.resource();

		// Rejects a resource that needs a level when the annotation lists no levels.
		if (resource.requiresLevel()
				&& annotation.levels().length == 0) {

			throw new IllegalArgumentException(
					"Scope annotation on resource " +
							resource.name() +
							" must specify at least one level"
			);
		}
	}
}
