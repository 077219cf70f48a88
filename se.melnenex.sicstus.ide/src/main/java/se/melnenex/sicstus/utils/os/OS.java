/*
 * Holds three private Windows reg.exe path constants, written with %WINDIR%, in a class that
 * cannot be instantiated.
 */
package se.melnenex.sicstus.utils.os;

/** Basic operating system abstractions
 *
 */
public final class OS {

    private static final String REG_EXE = "%WINDIR%/System32/reg.exe";
    private static final String REG_EXE64 = "%WINDIR%/SysNative/reg.exe";
    private static final String REG_EXE32 = "%WINDIR%/SysWOW64/reg.exe";

    private OS() { 
    }

}
