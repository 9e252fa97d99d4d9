/*
 * Parses XML into a W3C DOM Document by reading XmlPullParser events and copying them into nodes,
 * and can also fetch a URL and parse the response through a LorlevikAsyncTask. The three parse
 * entry points each create a namespace-aware pull parser and pass it to parseParser, which tracks
 * the currently open element as it builds the tree. fetchXml runs a FetchTask that downloads with
 * two-second timeouts, then reports either the Document or a numeric failure type through
 * XmlCallback.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.lorlevik.fluctsdk.shared.logevent.LorlevikAsyncTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlFetcher {

    public Document parseStream(InputStream stream) throws IOException, ParserConfigurationException, XmlPullParserException {
        return parseStreamWithCharset(stream, "UTF-8");
    }

    /**
     * charset is handed to the pull parser as the input encoding; parseString needs none because
     * it reads characters.
     */
    public Document parseStreamWithCharset(InputStream stream, String charset) throws IOException, ParserConfigurationException, XmlPullParserException {
        XmlPullParserFactory xppFactory = XmlPullParserFactory.newInstance();
        xppFactory.setNamespaceAware(true);
        XmlPullParser xpp = xppFactory.newPullParser();
        xpp.setInput(stream, charset);
        return parseParser(xpp);
    }

    public Document parseString(String xml) throws IOException, ParserConfigurationException, XmlPullParserException {
        XmlPullParserFactory xppFactory = XmlPullParserFactory.newInstance();
        xppFactory.setNamespaceAware(true);
        XmlPullParser xpp = xppFactory.newPullParser();
        xpp.setInput(new StringReader(xml));
        return parseParser(xpp);
    }

    /**
     * current starts at the document, moves down on each start tag and back up on each end tag, so
     * it names the element that receives the next child or text; comments, processing instructions
     * and other events are skipped.
     */
    public Document parseParser(XmlPullParser xpp) throws IOException, ParserConfigurationException, XmlPullParserException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.newDocument();

        Node current = doc;
        int eventType;
        while ((eventType = xpp.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // With namespace awareness on, getName and getAttributeName return local
                    // names, so prefixes and namespace URIs do not reach the DOM.
                    Element element = doc.createElement(xpp.getName());
                    for (int i = 0; i < xpp.getAttributeCount(); i++) {
                        element.setAttribute(xpp.getAttributeName(i), xpp.getAttributeValue(i));
                    }
                    current.appendChild(element);
                    current = element;
                    break;
                case XmlPullParser.TEXT:
                    // Text is trimmed, and whitespace-only runs such as indentation between tags
                    // are dropped.
                    String text = xpp.getText().trim();
                    if (text.length() > 0) {
                        current.setTextContent(text);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    current = current.getParentNode();
                    break;
                default:
                    break;
            }
        }
        doc.normalizeDocument();

        return doc;
    }

    /**
     * Returns at once; the outcome arrives later through the callback.
     */
    public void fetchXml(String xmlUrl, XmlCallback callback) {
        new FetchTask(this, callback).execute(xmlUrl);
    }

    private static class FetchTask extends LorlevikAsyncTask<String, Void, Document> {
        private final XmlFetcher fetcher;
        private final XmlCallback callback;
        /**
         * Set in doInBackground and read in onCancelled to choose the failure type.
         */
        private Throwable error;

        FetchTask(XmlFetcher fetcher, XmlCallback callback) {
            super(Feature.XML_PARSE_URL);
            this.fetcher = fetcher;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Document doInBackground(String... params) {
            Document xml = null;

            HttpURLConnection huc = null;
            try {
                huc = (HttpURLConnection) new URL(params[0]).openConnection();
                // Connecting and each read may take at most 2000 ms; exceeding either throws
                // SocketTimeoutException, which is reported as type 1.
                huc.setConnectTimeout(2000);
                huc.setReadTimeout(2000);
                huc.setInstanceFollowRedirects(true);
                huc.connect();

                // getInputStream throws for HTTP error statuses, which lands in the Throwable
                // branch as type 3.
                InputStream is = huc.getInputStream();
                xml = fetcher.parseStream(is);
            } catch (SocketTimeoutException e) {
                error = e;
                cancel(true);
            } catch (XmlPullParserException e) {
                error = e;
                cancel(true);
            } catch (Throwable e) {
                error = e;
                cancel(true);
            } finally {
                if (huc != null) {
                    // Disconnect runs on success and failure alike; on success parseStream has
                    // already read up to the end of the document.
                    huc.disconnect();
                }
            }

            // Null when an exception was caught.
            return xml;
        }

        @Override
        protected void onPostExecute(Document result) {
            callback.parsedSuccessfully(result);
        }

        @Override
        protected void onCancelled() {
            // 1: timeout, 2: parse failure, 3: any other failure
            int type = 3;
            if (error instanceof SocketTimeoutException) {
                type = 1;
            } else if (error instanceof XmlPullParserException) {
                type = 2;
            }
            callback.failedToParse(type, error);
        }
    }

    /**
     * failedToParse receives the type code from onCancelled in its tag parameter.
     */
    public interface XmlCallback {
        void parsedSuccessfully(Document document);

        void failedToParse(int tag, Throwable error);
    }
}
