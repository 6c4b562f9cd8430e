package com.daldavan.tgusa;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SHA1HashTest {

    @Test
    public void hexOfTheDigest() {
        SHA1Hash hash = new SHA1Hash();
        hash.Update("abc");
        hash.Finalize();
        // 0x06 among its bytes: single digits are padded
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hash.gethex());
    }
}
