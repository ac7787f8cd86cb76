/*
 * Runs DtoValidatorEngine over a small annotated DTO and checks the error map keyed by field name.
 * Valid values give an empty map, each failing field gets its own entry, grouped annotations apply
 * only in the matching context, and validateOrThrow carries the same errors in an exception.
 */
package com.veldeza.common.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldeza.common.exception.DtoValidationException;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * DTO validation: annotated fields are checked through Optional wrappers, errors are collected per
 * field, grouped annotations run only in their group.
 */
class DtoValidatorEngineTest {

	/**
	 * The defaults pass every check in both contexts: positiveNumberOnlyChecksOnCreate leaves url
	 * and title as empty Optionals and still gets no error in update.
	 */
	static class Dto {
		@NonBlank
		String name = "product";
		@ValidUrl
		Optional<String> url = Optional.empty();
		@ValidText
		Optional<String> title = Optional.empty();
		@PositiveNumber(groups = OnCreate.class)
		Optional<Double> quantity = Optional.of(1.0);
	}

	/**
	 * The engine's first constructor argument is null here, and the context decides which
	 * annotation groups run.
	 */
	private static Map<String, List<String>> validate(Dto dto, DtoValidationContext context) {
		return new DtoValidatorEngine(null, context).validate(dto);
	}

	@Test
	void validDtoHasNoErrors() {
		Dto dto = new Dto();
		dto.url = Optional.of("https://cdn.example.com/img/1.jpg");
		dto.title = Optional.of("Scarpe rosse, taglia 42");
		assertTrue(validate(dto, DtoValidationContext.creation()).isEmpty());
	}

	@Test
	void failingFieldsAreReportedByName() {
		Dto dto = new Dto();
		dto.name = "   ";
		dto.url = Optional.of("ftp://example.com/file");
		dto.title = Optional.of("<b>bold</b>");
		Map<String, List<String>> errors = validate(dto, DtoValidationContext.update());
		// Exactly three entries: name, url and title. Quantity keeps 1.0 and, in the update
		// context, is not checked at all.
		assertEquals(3, errors.size());
		assertEquals(List.of("must not be blank"), errors.get("name"));
		assertTrue(errors.containsKey("url"));
		assertTrue(errors.containsKey("title"));
	}

	@Test
	void positiveNumberOnlyChecksOnCreate() {
		Dto dto = new Dto();
		dto.quantity = Optional.of(0.0);
		assertTrue(validate(dto, DtoValidationContext.update()).isEmpty());
		// Zero fails the positive check only once the creation context enables the OnCreate group.
		assertTrue(validate(dto, DtoValidationContext.creation()).containsKey("quantity"));
	}

	@Test
	void validateOrThrowCarriesAllErrors() {
		Dto dto = new Dto();
		dto.name = "";
		dto.title = Optional.of("javascript:alert(1)");
		DtoValidationException e = assertThrows(DtoValidationException.class,
				() -> new DtoValidatorEngine(null, DtoValidationContext.update()).validateOrThrow(dto));
		// Two errors, blank name and script-scheme title, are both collected rather than stopping
		// at the first.
		assertEquals(2, e.getErrors().size());
	}
}
