/*
 * Rewrites DASH (MPD) and Smooth Streaming manifests so that base and absolute URLs go through a
 * caller-supplied Mount, which maps an upstream URL to a relay URL. rewrite parses with DTDs and
 * external entities refused, then walks the tree with rewriteElement, which carries the effective
 * base URL down each level. resolve joins references while keeping template placeholders and
 * refusing credentials or an https-to-http downgrade. Failures surface as IOException.
 */
package com.caldeza.fihappkolchi.playback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import okhttp3.HttpUrl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

final class RelayXml {
    interface Mount { String url(String upstream) throws IOException; }

    static byte[] rewrite(byte[] xml, String root, Mount mount) throws IOException {
        try {
            String source = new String(xml, StandardCharsets.UTF_8);
            // Rejecting any DOCTYPE text before parsing, together with the entity resolver that
            // always throws, stops both entity expansion and external fetches.
            if (source.contains("<!DOCTYPE"))
                throw new IOException("DTD declarations are not allowed");
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver((publicId, systemId) -> {
                throw new SAXException("External entities are not allowed");
            });
            Document document = builder.parse(new ByteArrayInputStream(xml));
            Element top = document.getDocumentElement();
            if (!top.getLocalName().equals("MPD") && !top.getLocalName().equals("SmoothStreamingMedia"))
                throw new IOException("Unsupported playback manifest");
            rewriteElement(top, root, mount, true);
            // An MPD without a top-level BaseURL gets one that points at the mounted manifest
            // directory. Relative segment paths then resolve against the relay, not the upstream
            // host.
            if (top.getLocalName().equals("MPD") && children(top, "BaseURL").isEmpty()) {
                Element local = document.createElementNS(top.getNamespaceURI(), "BaseURL");
                local.setTextContent(mount.url(resolve(root, ".")));
                top.insertBefore(local, top.getFirstChild());
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(document), new StreamResult(output));
            return output.toByteArray();
        } catch (IOException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IOException("Invalid playback manifest", exception);
        }
    }

    /**
     * scope is the base inherited from the parent. local becomes the first BaseURL child resolved
     * against scope, and it is used for this element's attributes and its children.
     */
    private static void rewriteElement(Element element, String scope, Mount mount, boolean top)
            throws IOException {
        String local = scope;
        List<Element> bases = children(element, "BaseURL");
        if (!bases.isEmpty()) local = resolve(scope, bases.get(0).getTextContent().trim());
        for (Element base : bases) {
            String value = base.getTextContent().trim();
            // At the top level every BaseURL is mounted. Below it only absolute ones are, because
            // relative ones already resolve against a mounted ancestor.
            if (top || absolute(value)) base.setTextContent(mount.url(resolve(scope, value)));
        }
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            String name = attribute.getLocalName();
            String value = attribute.getNodeValue();
            // Only absolute URL attributes are rewritten. A relative one such as
            // media="seg-$Number$.m4s" is left to resolve through the mounted BaseURL.
            if (Arrays.asList("media", "initialization", "index", "sourceURL", "Url", "href")
                    .contains(name) && absolute(value))
                attribute.setNodeValue(mount.url(resolve(local, value)));
            // A UTCTiming element with an HTTP scheme keeps a time source URL in its value
            // attribute, and that URL is mounted the same way.
            if (element.getLocalName().equals("UTCTiming") && name.equals("value")
                    && element.getAttribute("schemeIdUri").contains(":http-") && absolute(value))
                attribute.setNodeValue(mount.url(resolve(local, value)));
        }
        for (Element child : children(element, null)) {
            String name = child.getLocalName();
            if (name.equals("BaseURL")) continue;
            // Location and PatchLocation are resolved against the parent's scope and mounted
            // whether they are relative or absolute. Their contents are not recursed into.
            if (name.equals("Location") || name.equals("PatchLocation"))
                child.setTextContent(mount.url(resolve(scope, child.getTextContent().trim())));
            else rewriteElement(child, local, mount, false);
        }
    }

    /**
     * Root-relative paths count as absolute because, against a mounted base, they would lose the
     * upstream directory.
     */
    private static boolean absolute(String value) {
        return value.startsWith("/") || value.startsWith("https://")
                || value.startsWith("http://");
    }

    private static List<Element> children(Element element, String name) {
        List<Element> values = new ArrayList<>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
            if (child instanceof Element && (name == null || name.equals(child.getLocalName())))
                values.add((Element) child);
        return values;
    }

    /**
     * With a base ending in "/live/" and the value "seg-$Number$.m4s", the result ends in
     * "/live/seg-$Number$.m4s". Without masking, resolution could percent-encode characters such
     * as braces and break the template.
     */
    private static String resolve(String base, String value) throws IOException {
        HttpUrl source = HttpUrl.parse(base);
        // Template placeholders ($Number$, {id}) are masked so URL resolution leaves them intact.
        List<String> templates = new ArrayList<>();
        Matcher matcher = Pattern.compile("\\$[^$]+\\$|\\{[^}]+\\}").matcher(value);
        StringBuffer protectedValue = new StringBuffer();
        while (matcher.find()) {
            templates.add(matcher.group());
            matcher.appendReplacement(protectedValue, "RELAYTEMPLATE" + (templates.size() - 1));
        }
        matcher.appendTail(protectedValue);
        HttpUrl resolved = source == null ? null : source.resolve(protectedValue.toString());
        // A base that cannot be parsed fails here too, as does a result with credentials or one
        // that steps down from https to http.
        if (resolved == null || !resolved.username().isEmpty() || !resolved.password().isEmpty()
                || (source.isHttps() && !resolved.isHttps()))
            throw new IOException("Invalid manifest URL");
        String url = resolved.toString();
        for (int i = 0; i < templates.size(); i++)
            url = url.replace("RELAYTEMPLATE" + i, templates.get(i));
        return url;
    }
}
