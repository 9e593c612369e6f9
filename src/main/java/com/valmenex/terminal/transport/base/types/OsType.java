/*
 * Operating system kinds a transport can report, with Unknown as fallback.
 */
package com.valmenex.terminal.transport.base.types;

public enum OsType {
    Raspbian, Centos, OSX, Ubuntu, Openbsd, Netbsd, Freebsd, Suse, Redhat, Fedora, Mageia,
    Arch, Gentoo, Debian, Linux, Android, Unknown
}
