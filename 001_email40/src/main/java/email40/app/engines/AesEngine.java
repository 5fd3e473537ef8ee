package email40.app.engines;

import org.bouncycastle.crypto.engines.AESEngine;

/**
 * AES block cipher (16-byte blocks, 16/24/32-byte keys), run by Bouncy Castle's AESEngine.
 */
public final class AesEngine extends BlockEngine
{
    public AesEngine()
    {
        super(new AESEngine());
    }
}
