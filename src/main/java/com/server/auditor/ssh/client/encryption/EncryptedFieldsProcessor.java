/*
 * Encrypts or decrypts, in place, the @Encrypted fields of an object through the Cryptor given at
 * construction, replacing each non-null value with the string the Cryptor returns. Both methods
 * return the same object cast to the requested type. They return null if the object is not an
 * instance of that type or if the Cryptor returns null for any field, and fields already processed
 * before that point stay changed. Encryption walks public fields, including inherited public ones,
 * while decryption walks the fields declared on each class up the hierarchy.
 */
package com.server.auditor.ssh.client.encryption;

import com.server.auditor.ssh.client.annotation.Encrypted;
import com.server.auditor.ssh.client.keygen.callback.Cryptor;

import java.lang.reflect.Field;

public class EncryptedFieldsProcessor {
    private final Cryptor cipher;

    public EncryptedFieldsProcessor(Cryptor cipher) {
        this.cipher = cipher;
    }

    public <T> T encryptFields(Object bean, Class<T> _class) {
        Object result = null;

        if (_class.isInstance(bean)) {
            // getFields returns only public fields, so @Encrypted fields that are not public are
            // skipped during encryption.
            for (Field f : bean.getClass().getFields()) {
                if (f.isAnnotationPresent(Encrypted.class)) {
                    try {
                        // A null field is left untouched.
                        Object value = f.get(bean);
                        if (value == null) {
                            continue;
                        }
                        // Any value type is converted with String.valueOf. If the field cannot
                        // hold a String, f.set throws IllegalArgumentException, which is only
                        // printed, and the field keeps its value.
                        String encryptedValue = cipher.encrypt(String.valueOf(value));

                        // Stops at the first field the Cryptor cannot encrypt; the remaining
                        // annotated fields are not visited.
                        if (encryptedValue == null) {
                            return (T) result;
                        }
                        f.set(bean, encryptedValue);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Reached only when every annotated field was either encrypted or skipped because it
            // was null.
            result = _class.cast(bean);
        }

        return (T) result;
    }

    public <T> T decryptFields(Object bean, Class<T> _class) {

        Object result = null;
        if (_class.isInstance(bean)) {
            Class aClass = bean.getClass();
            while (aClass != null) {
                // Declared fields of every visibility are visited. Fields this class cannot access
                // by reflection raise IllegalAccessException on get, which is printed, and the
                // field is skipped.
                Field[] fields = aClass.getDeclaredFields();
                for (Field f : fields) {
                    boolean isAnnotated = f.isAnnotationPresent(Encrypted.class);
                    if (isAnnotated) {
                        try {
                            // Null fields are left untouched, as in encryptFields.
                            if (f.get(bean) != null) {

                                String encrypted = String.valueOf(f.get(bean));
                                String decryptedValue = cipher.decrypt(encrypted);

                                // A null result from the Cryptor means decryption failed; the
                                // object is not returned.
                                if (decryptedValue == null) {
                                    return (T) result;
                                }

                                f.set(bean, decryptedValue);

                            }
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Climbs to the superclass; the superclass of Object is null, which ends the loop.
                aClass = aClass.getSuperclass();
            }
            result = _class.cast(bean);
        }
        return (T) result;
    }

}
