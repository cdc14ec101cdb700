// Stand-in for asmack's org.apache.harmony.javax.security.sasl.SaslException, which Smack 4.0.7 from
// Maven Central lacks (there Smack throws javax.security.sasl.SaslException, also an IOException).
package org.apache.harmony.javax.security.sasl;

import java.io.IOException;

public class SaslException extends IOException {
    public SaslException(String detail) {
        super(detail);
    }
}
