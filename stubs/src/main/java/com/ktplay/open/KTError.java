/** Stand-in for the KTPlay community SDK's error: a code and its description. */
package com.ktplay.open;

public class KTError {
    public final int code;
    public final String description;

    KTError(int code, String description) {
        this.code = code;
        this.description = description;
    }
}
