// Stands in for a class of the RSA SecurID soft-token library (obfuscated name), which the project doesn't
// hold: the base of com.rsa.v.v.y.u, keeping the flag it is made with.
package com.rsa.v.v.y;

public class Z
{
  protected final boolean flag;

  public Z(boolean flag)
  {
    this.flag = flag;
  }
}
