package com.velocitypowered.api.plugin;

/**
 * Stand-in for Velocity's Plugin annotation. The real proxy's annotation processor turns it into
 * velocity-plugin.json; here that file is written by hand beside config.yml.
 */
public @interface Plugin {
    String id();

    String name() default "";

    String version() default "";

    String description() default "";

    String[] authors() default {};
}
