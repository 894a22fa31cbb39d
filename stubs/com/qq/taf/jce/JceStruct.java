/*
 * Stand-in for the JCE protocol's struct base class (outside code). The stand-in structs are
 * plain serializable objects; JceProtocol packs them (its own packing, not the JCE wire format).
 */
package com.qq.taf.jce;

import java.io.Serializable;

public abstract class JceStruct implements Serializable {
}
