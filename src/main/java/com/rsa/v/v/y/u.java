/*
 * Holds two Z values fixed at construction and passes the flag to the parent; B() returns the
 * second argument and L() returns the first.
 */
package com.rsa.v.v.y;

public class u extends Z
{
  private com.rsa.F.v.Z B;
  private com.rsa.F.v.Z j;

  public u(boolean flag, com.rsa.F.v.Z first, com.rsa.F.v.Z second)
  {
    super(flag);
    this.B = first;
    this.j = second;
  }

  public com.rsa.F.v.Z B()
  {
    return this.j;
  }

  public com.rsa.F.v.Z L()
  {
    return this.B;
  }
}
