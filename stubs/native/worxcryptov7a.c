/* Stand-in for the ARMv7 build of the native crypto library "worxcryptov7a" (absent here): the same
 * as worxcrypto.c, which WorxCrypto loads under this name on ARM. */
#include "worxcrypto.c"
