// Replacement for the unavailable Amazon MWS client library: XML to object binding.
package com.amazonservices.mws.client;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Binds MWS response XML onto plain classes. A child element or attribute goes to the field of the
 * same name (case ignored) or to the field whose XmlElement names it. A List field takes one item
 * per occurrence, or, with XmlElementWrapper, one item per child of the element. An XmlAnyElement
 * field keeps unmatched child elements as DOM.
 */
public final class MwsXml {

    private MwsXml() {
    }

    public static Element parse(String xml) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            throw new MwsException(e);
        }
    }

    public static <T> T bind(String xml, Class<T> cls) {
        return bind(parse(xml), cls);
    }

    public static String toString(Node node) {
        try {
            StringWriter sw = new StringWriter();
            javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.transform(new DOMSource(node), new StreamResult(sw));
            return sw.toString();
        } catch (Exception e) {
            throw new MwsException(e);
        }
    }

    public static List<Element> children(Element el) {
        List<Element> res = new ArrayList<>();
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                res.add((Element) n);
            }
        }
        return res;
    }

    public static Element child(Element el, String localName) {
        for (Element c : children(el)) {
            if (localName.equals(name(c))) {
                return c;
            }
        }
        return null;
    }

    private static String name(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    @SuppressWarnings("unchecked")
    public static <T> T bind(Element el, Class<T> cls) {
        if (isSimple(cls)) {
            return (T) convert(el.getTextContent().trim(), cls);
        }
        try {
            T obj = cls.getDeclaredConstructor().newInstance();
            NamedNodeMap attrs = el.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr a = (Attr) attrs.item(i);
                Field f = findField(cls, name(a));
                if (f != null && isSimple(f.getType())) {
                    f.set(obj, convert(a.getValue(), f.getType()));
                }
            }
            for (Element c : children(el)) {
                Field f = findField(cls, name(c));
                if (f == null) {
                    f = findAny(cls);
                    if (f != null) {
                        ((List<Element>) listOf(f, obj)).add(c);
                    }
                    continue;
                }
                if (List.class.isAssignableFrom(f.getType())) {
                    Class<?> itemType = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
                    List<Object> list = (List<Object>) listOf(f, obj);
                    if (f.isAnnotationPresent(XmlElementWrapper.class)) {
                        for (Element item : children(c)) {
                            list.add(bind(item, itemType));
                        }
                    } else {
                        list.add(bind(c, itemType));
                    }
                } else if (Element.class.equals(f.getType())) {
                    f.set(obj, c);
                } else {
                    f.set(obj, bind(c, f.getType()));
                }
            }
            return obj;
        } catch (MwsException e) {
            throw e;
        } catch (Exception e) {
            throw new MwsException(e);
        }
    }

    private static List<?> listOf(Field f, Object obj) throws IllegalAccessException {
        List<?> list = (List<?>) f.get(obj);
        if (list == null) {
            list = new ArrayList<>();
            f.set(obj, list);
        }
        return list;
    }

    private static Field findField(Class<?> cls, String xmlName) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                XmlElement xe = f.getAnnotation(XmlElement.class);
                XmlElementWrapper xw = f.getAnnotation(XmlElementWrapper.class);
                boolean named = (xe != null && xmlName.equals(xe.name())) || (xw != null && xmlName.equals(xw.name()));
                if (named || (xe == null && xw == null && f.getName().equalsIgnoreCase(xmlName))) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
    }

    private static Field findAny(Class<?> cls) {
        for (Field f : cls.getDeclaredFields()) {
            if (f.isAnnotationPresent(XmlAnyElement.class)) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }

    private static boolean isSimple(Class<?> cls) {
        return cls.isPrimitive() || cls == String.class || Number.class.isAssignableFrom(cls) || cls == Boolean.class
                || cls == XMLGregorianCalendar.class;
    }

    private static Object convert(String text, Class<?> cls) {
        if (cls == String.class) {
            return text;
        }
        if (text.isEmpty()) {
            return null;
        }
        try {
            if (cls == Integer.class || cls == int.class) {
                return Integer.valueOf(text);
            } else if (cls == Long.class || cls == long.class) {
                return Long.valueOf(text);
            } else if (cls == Double.class || cls == double.class) {
                return Double.valueOf(text);
            } else if (cls == BigDecimal.class) {
                return new BigDecimal(text);
            } else if (cls == Boolean.class || cls == boolean.class) {
                return Boolean.valueOf(text);
            } else if (cls == XMLGregorianCalendar.class) {
                return DatatypeFactory.newInstance().newXMLGregorianCalendar(text);
            }
        } catch (Exception e) {
            throw new MwsException(e);
        }
        return null;
    }
}
