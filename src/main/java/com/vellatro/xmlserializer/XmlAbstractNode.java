/*
 * Base for XML serializer nodes: subclasses write themselves to a Writer on open, finish on close,
 * and take a namespace registry, carrying a depth and an int state that both start at zero.
 */
package com.vellatro.xmlserializer;

import java.io.IOException;
import java.io.Writer;

public abstract class XmlAbstractNode {

    private int mDepth = 0;
    
    int state = 0;

    abstract void open(Writer writer) throws IOException, InvalidStateException, InvalidValueException ;

    abstract void close() throws IOException, InvalidStateException, InvalidValueException;

    void setDepth(int depth) {
        mDepth=depth;
    }

    final int getDepth() {
        return mDepth;
    }
    
    abstract void setNamespaceRegistry(XmlNamespaceRegistry namespaces) throws InvalidValueException;
}
