/*
 * Opens the language resource file for one base path and language folder, trying the requested
 * language code and then the "xx" code. The stream comes from a ResourceLoader when one is
 * registered in ServiceRegistry, otherwise from the class's own resources. The path chosen on the
 * first call is remembered, and later calls reopen that path whatever language code they pass.
 * Each open first closes the previous stream, so at most one stream is held.
 */
package email40.app.lang;

import email40.app.resource2.ResourceLoader;
import email40.app.registry.ServiceRegistry;
import java.io.IOException;
import java.io.InputStream;

public final class LangResource {
    private String resolvedPath = null;
    private String basePath;
    private String language;
    private InputStream stream;
    private static Class resourceProviderClass;

    public LangResource(String basePath, String language) {
        this.basePath = basePath;
        this.language = language;
        this.stream = null;
    }

    public final InputStream openResource(String languageCode) {
        Class providerClass = resourceProviderClass;
        if (resourceProviderClass == null) {
            Class loaded = loadClass("email40.app.resource2.ResourceLoader");
            resourceProviderClass = loaded;
            providerClass = loaded;
        }

        ResourceLoader loader = (ResourceLoader)ServiceRegistry.getService(providerClass);
        // Closing first releases any stream from an earlier call before the field is overwritten.
        this.close();
        if (this.resolvedPath == null) {
            // Falls back to the "xx" language file when the requested one is missing.
            String path;
            if (loader == null) {
                path = this.buildPath(languageCode);
                this.stream = this.getClass().getResourceAsStream(path);
                if (this.stream == null) {
                    path = this.buildPath("xx");
                    this.stream = this.getClass().getResourceAsStream(path);
                    this.resolvedPath = path;
                } else {
                    this.resolvedPath = path;
                }
            } else {
                path = this.buildPath(languageCode);
                this.stream = loader.openStream(path);
                if (this.stream == null) {
                    path = this.buildPath("xx");
                    // resolvedPath is set to the fallback path even if that stream is also null,
                    // so later calls keep using that path.
                    this.stream = loader.openStream(path);
                    this.resolvedPath = path;
                } else {
                    this.resolvedPath = path;
                }
            }
        } else if (loader == null) {
            this.stream = this.getClass().getResourceAsStream(this.resolvedPath);
        } else {
            this.stream = loader.openStream(this.resolvedPath);
        }

        return this.stream;
    }

    public final void close() {
        if (this.stream != null) {
            try {
                this.stream.close();
            } catch (IOException ignored) {
            }

            this.stream = null;
        }

    }

    /**
     * Builds basePath/language/lang.code; for example base "mail", language "generic" and code
     * "en" give "mail/generic/lang.en".
     */
    private String buildPath(String languageCode) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.basePath);
        buffer.append("/");
        buffer.append(this.language);
        buffer.append("/lang.");
        buffer.append(languageCode);
        return buffer.toString();
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an Error that callers catching only
     * Exception will not stop.
     */
    private static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
