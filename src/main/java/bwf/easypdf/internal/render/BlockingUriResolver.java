package bwf.easypdf.internal.render;

import com.openhtmltopdf.extend.FSUriResolver;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource policy for OpenHTMLToPDF. It decides which of the resources
 * referenced by the document (images, stylesheets) will be loaded:
 * <ul>
 *   <li>{@code data:} URIs are allowed only for a fixed set of raster image
 *       types ({@code image/png, image/jpeg, …}) and only up to a size cap —
 *       they are inlined content, never fetched.</li>
 *   <li>{@code http}/{@code https} URIs and relative URIs are allowed only when
 *       remote resources were explicitly allowed ({@code allowRemoteResources()}).
 *       Nothing loads remote resources by default.</li>
 *   <li>Every other explicit scheme ({@code file:}, {@code classpath:},
 *       {@code jar:}, {@code ftp:}, …) is refused.</li>
 * </ul>
 */
final class BlockingUriResolver implements FSUriResolver {

    private static final Logger LOG = LoggerFactory.getLogger(BlockingUriResolver.class);

    /** Largest base64 data URI accepted (≈ 9 MB of image data). */
    private static final int MAX_DATA_URI_LENGTH = 12 * 1024 * 1024;

    /** Raster image media types permitted in {@code data:} URIs. */
    private static final Set<String> ALLOWED_DATA_MEDIA_TYPES = Set.of(
            "image/png", "image/jpeg", "image/jpg", "image/gif",
            "image/bmp", "image/webp", "image/tiff");

    private final boolean allowRemote;

    BlockingUriResolver(boolean allowRemote) {
        this.allowRemote = allowRemote;
    }

    @Override
    public String resolveURI(String baseUri, String uri) {
        // Returning null means the resource is not loaded.
        if (uri == null || uri.isBlank()) {
            return null;
        }
        String u = uri.trim();
        // Locale.ROOT keeps the lowercasing stable under locales such as Turkish; scheme checks
        // are case-insensitive, while the original casing is what gets returned.
        String lower = u.toLowerCase(Locale.ROOT);

        // data: and http(s) are checked before the generic scheme test below, which would
        // otherwise refuse them.
        if (lower.startsWith("data:")) {
            return resolveDataUri(u, lower);
        }

        boolean remote = lower.startsWith("http://") || lower.startsWith("https://");
        if (remote) {
            if (allowRemote) {
                return resolveAgainstBase(baseUri, u);
            }
            LOG.warn("Remote resource blocked (allowRemoteResources() not set): {}", u);
            return null;
        }

        // Any other explicit scheme (file:, classpath:, jar:, ftp:, …) is blocked.
        if (lower.matches("^[a-z][a-z0-9+.-]*:.*")) {
            // Any RFC 3986 scheme prefix matches here, including a Windows drive path such as c:,
            // so those are refused too.
            LOG.warn("Resource with disallowed scheme blocked: {}", u);
            return null;
        }

        // Relative URI — allowed only alongside remote resources, in which case
        // it resolves against the base; otherwise there is nothing to resolve
        // it against, so block it.
        if (allowRemote && baseUri != null && !baseUri.isBlank()) {
            return resolveAgainstBase(baseUri, u);
        }
        LOG.warn("Relative resource without an allowed base blocked: {}", u);
        return null;
    }

    /** Accepts {@code data:} URIs only for allowed raster images, within the size cap. */
    private static String resolveDataUri(String original, String lower) {
        // The cap counts characters of the whole URI; base64 carries 3 bytes per 4 characters, so
        // 12 MiB of text is about 9 MB of image data.
        if (original.length() > MAX_DATA_URI_LENGTH) {
            LOG.warn("data: URI blocked (too large: {} chars)", original.length());
            return null;
        }
        int comma = lower.indexOf(',');
        // Without a comma the whole remainder is treated as metadata.
        String meta = comma >= 0 ? lower.substring("data:".length(), comma) : lower.substring("data:".length());
        // Parameters such as ;base64 are dropped: data:image/png;base64,… → image/png.
        String mediaType = meta.split(";", 2)[0].trim();
        if (mediaType.isEmpty()) {
            // The default is not in the allowed set, so a data URI without a media type is
            // refused.
            mediaType = "text/plain"; // RFC default
        }
        if (!ALLOWED_DATA_MEDIA_TYPES.contains(mediaType)) {
            LOG.warn("data: URI with disallowed media type blocked: {}", mediaType);
            return null;
        }
        return original;
    }

    /** Resolves a URI against the base, or returns it as-is when there is no base. */
    private static String resolveAgainstBase(String baseUri, String uri) {
        try {
            if (baseUri == null || baseUri.isBlank()) {
                // With no base the URI is only parsed; a syntax error gives null and the resource
                // is skipped.
                return new URI(uri).toString();
            }
            return new URI(baseUri).resolve(uri).toString();
        } catch (Exception e) {
            LOG.warn("Could not resolve URI, skipping: {} (base: {})", uri, baseUri);
            return null;
        }
    }
}
