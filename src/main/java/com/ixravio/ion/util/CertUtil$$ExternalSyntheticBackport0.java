package com.ixravio.ion.util;

public final class CertUtil$$ExternalSyntheticBackport0 {

}
