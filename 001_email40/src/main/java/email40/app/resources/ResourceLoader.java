package email40.app.resources;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import email40.app.index.ProfileStore;

/**
 * Resources from the downloaded bundle; an image or stream the bundle doesn't hold comes from the JAR.
 */
public final class ResourceLoader implements email40.app.resource2.ResourceLoader {

	private final ProfileStore bundle;

	public ResourceLoader(ProfileStore bundle) {
		this.bundle = bundle;
	}

	public final Object load(String name) {
		InputStream in = bundle.openStream(name);
		try {
			return in != null ? Image.createImage(in) : Image.createImage(name);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public final InputStream openStream(String name) {
		InputStream in = bundle.openStream(name);
		return in != null ? in : getClass().getResourceAsStream(name);
	}
}
