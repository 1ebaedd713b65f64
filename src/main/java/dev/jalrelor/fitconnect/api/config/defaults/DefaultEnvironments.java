/*
 * Predefined environments, each wrapping an EnvironmentName; the one constant, TEST, carries the
 * name TEST.
 */
package dev.jalrelor.fitconnect.api.config.defaults;

import dev.jalrelor.fitconnect.api.config.EnvironmentName;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum DefaultEnvironments {

    TEST(new EnvironmentName("TEST"));

    private final EnvironmentName environmentName;

}
