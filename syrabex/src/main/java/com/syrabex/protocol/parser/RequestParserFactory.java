/*
 * Keeps one shared, eagerly created registry of request parsers and chooses a parser per request
 * or per content type. Request-based lookup asks each parser in registration order whether it
 * supports the request and falls back to the URL-encoded parser. Content-type lookup demands an
 * exact, case-insensitive match and returns null otherwise. When a RequestFilter is given, the
 * chosen parser is wrapped in a FilterableRequestParser.
 */
package com.syrabex.protocol.parser;

import com.syrabex.util.ServletUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class RequestParserFactory {

    private static RequestParserFactory factory = new RequestParserFactory();

    private List<RequestParser> parserList;
    private RequestParser defaultParser;

    public static RequestParserFactory getInstance() {
        return factory;
    }

    private RequestParserFactory() {
        init();
    }

    public RequestParser getRequestParser(HttpServletRequest request) {
        return getRequestParser(request, null);
    }

    /**
     * The first match wins in list order: URL-encoded, then JSON, then multipart; a request
     * without a content type always gets the default parser.
     */
    public RequestParser getRequestParser(HttpServletRequest request, RequestFilter requestFilter) {
        RequestParser requestParser = null;
        String contentType = ServletUtil.getContentType(request);
        if (contentType != null) {
            for (RequestParser parser : parserList) {
                if (parser.isSupport(request, contentType)) {
                    requestParser = parser;
                    break;
                }
            }
        }

        if (requestParser == null) {
            requestParser = defaultParser;
        }

        if (requestFilter == null) {
            return requestParser;
        } else {
            return new FilterableRequestParser(requestParser, requestFilter);
        }
    }

    public RequestParser getRequestParser(String contentType) {
        return getRequestParser(contentType, null);
    }

    /**
     * Unlike the request overload there is no fallback, so "text/xml" yields null unless a
     * registered parser reports that type; a null argument throws NullPointerException.
     */
    public RequestParser getRequestParser(String contentType, RequestFilter requestFilter) {
        if (contentType == null) {
            throw new NullPointerException();
        }

        RequestParser requestParser = null;
        for (RequestParser parser : parserList) {
            if (parser.getContentType().equalsIgnoreCase(contentType)) {
                requestParser = parser;
                break;
            }
        }

        if (requestParser == null) {
            return null;
        }

        if (requestFilter == null) {
            return requestParser;
        } else {
            return new FilterableRequestParser(requestParser, requestFilter);
        }
    }

    private void init() {
        defaultParser = new UrlEncodedRequestParser();
        List<RequestParser> parserList = new ArrayList<RequestParser>();

        // 기본 파서 추가
        parserList.add(defaultParser);
        // The default parser is also the first list entry, so it is checked before the others.
        parserList.add(new JSONRequestParser());
        parserList.add(new MultiPartFormDataRequestParser());

        this.parserList = parserList;
    }
}
