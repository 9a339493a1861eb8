// Stand-in of the SDK annotation marking deprecated API.
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public @interface SdkDeprecated {
    String value() default "";
}
