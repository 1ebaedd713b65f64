/*
 * Immutable holder of an environment name, read through its generated getter.
 */
package dev.jalrelor.fitconnect.api.config;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class EnvironmentName {

    private final String name;

}
