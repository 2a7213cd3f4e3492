/*
 * Stand-in for the native library ghl2-lib's text buffers (StrDataHandle): not the library. Each handle keeps
 * a real text buffer until it is freed.
 */
package standin.ghl2;

import com.drabero.com.StrDataHandle;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(StrDataHandle.class)
public class ShadowStrDataHandle {
    private static final Map<Long, String> BUFFERS = new HashMap<>();
    private static long lastHandle;

    @Implementation
    protected static long STRDATA_Create(String nPrefill) {
        BUFFERS.put(++lastHandle, nPrefill == null ? "" : nPrefill);
        return lastHandle;
    }

    @Implementation
    protected static String STRDATA_GetDataPtr(long nHandle) {
        return BUFFERS.get(nHandle);
    }

    @Implementation
    protected static int STRDATA_Set(long nHandle, String nData) {
        if (!BUFFERS.containsKey(nHandle)) return ShadowHL2.ERR_HANDLE;
        BUFFERS.put(nHandle, nData);
        return 0;
    }

    @Implementation
    protected static int STRDATA_Free(long nHandle) {
        return BUFFERS.remove(nHandle) == null ? ShadowHL2.ERR_HANDLE : 0;
    }
}
