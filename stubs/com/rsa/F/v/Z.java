// Stands in for a class of the RSA SecurID soft-token library (obfuscated name), which the project doesn't
// hold: only used as a value type by com.rsa.v.v.y.u.
package com.rsa.F.v;

public class Z
{
}
