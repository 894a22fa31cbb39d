/*
 * Stand-in for the protocol's response envelope (outside code): the packed body.
 */
package com.tencent.tmassistantbase.jce;

import com.qq.taf.jce.JceStruct;

public class Response extends JceStruct {
    public byte[] body;
}
