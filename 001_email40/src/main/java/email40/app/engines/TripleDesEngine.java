package email40.app.engines;

import org.bouncycastle.crypto.engines.DESedeEngine;

/**
 * Triple DES (EDE) block cipher (8-byte blocks, 16/24-byte keys), run by Bouncy Castle's DESedeEngine.
 */
public final class TripleDesEngine extends BlockEngine
{
    public TripleDesEngine()
    {
        super(new DESedeEngine());
    }
}
