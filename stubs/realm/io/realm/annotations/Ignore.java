// Stands in for Realm's io.realm.annotations.Ignore (Realm's AAR needs Android-only native code
// and a bytecode transformer): a field the store neither imports, copies nor queries.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Ignore {
}
