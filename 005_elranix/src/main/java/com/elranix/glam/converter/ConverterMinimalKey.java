/*
 * Reduces a stored key record to a KeyMinimal, where the access object id becomes keyId and the
 * key box number is kept.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.minimal.KeyMinimal;
import com.elranix.glam.dbo.GlamAccessObjectKey;

public class ConverterMinimalKey {
    public static KeyMinimal toApi(GlamAccessObjectKey glamAccessObjectKey) {
        KeyMinimal dto = new KeyMinimal();
        dto.setKeyId(glamAccessObjectKey.getAccessObjectId());
        dto.setKeyBoxNo(glamAccessObjectKey.getKeyBoxNo());
        return dto;
    }
}
