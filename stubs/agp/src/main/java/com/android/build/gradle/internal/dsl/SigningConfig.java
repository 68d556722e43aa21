/*
 * Stands in for the Android Gradle plug-in 3.4's DSL SigningConfig: the builder's
 * DefaultSigningConfig, set in a build script and written to signing-config.json.
 */
package com.android.build.gradle.internal.dsl;

import com.android.builder.signing.DefaultSigningConfig;

public class SigningConfig extends DefaultSigningConfig {
	public SigningConfig(String name) {
		super(name);
	}
}
