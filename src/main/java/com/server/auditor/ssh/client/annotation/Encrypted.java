/*
 * Runtime-retained field marker that EncryptedFieldsProcessor checks by reflection to choose which
 * fields to encrypt or decrypt.
 */
package com.server.auditor.ssh.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Encrypted {

}
