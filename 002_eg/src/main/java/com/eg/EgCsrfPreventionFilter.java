/*
 * Servlet filter that guards requests with per-session CSRF nonces and an optional Referer host
 * check. init reads switches from RumPropsManager, reads ip, port and ssl from an
 * eGRUMLog.properties file four levels above the web root, and loads entry-point patterns and a
 * random generator. doFilter rejects disallowed Referer hosts with 403 and lets excluded paths
 * through. It then issues a fresh nonce on entry-point requests and demands a cached one on
 * others. Nonces live in a session LruCache, and CsrfResponseWrapper appends one to every encoded
 * URL.
 */
package com.eg;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

public class EgCsrfPreventionFilter implements Filter {
    /**
     * Fully qualified name of the generator class; init instantiates it by reflection through a
     * no-argument constructor, and the cast requires a java.util.Random subclass.
     */
    private String randomClass = SecureRandom.class.getName();

    /**
     *     * The random number generator to use for generating nonces.     
     	*/
    private Random randomSource;


    /**
     *     * The entry points.     
     */
    private final Set  entryPointsScripts = new HashSet();

    /**
     * Path patterns that bypass the nonce check entirely; they are filled only through
     * setExcludePointsScripts, since init does not load them.
     */
    private final Set  excludePointsScripts = new HashSet();

    /**
     *     * The size of the cache of valid nonces on each session.
     */
    private int nonceCacheSize = 30;
    /**
     * The session attribute and the request parameter share one name, so the parameter appended to
     * URLs is com.eg.CSRF_NONCE.
     */
    public static final String CSRF_NONCE_SESSION_ATTR_NAME = 
            "com.eg.CSRF_NONCE";
    public static final String CSRF_NONCE_REQUEST_PARAM = 
            "com.eg.CSRF_NONCE";
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";

    private boolean csrfEnabled = false;
    private boolean refererCheckEnabled = false;

    /**
     * Hosts accepted in a Referer header besides the request's own server name; the list is
     * created only when the Referer check is on.
     */
    private ArrayList allowedRefererHosts = null;
    private String managerUrl = null;
    Properties eGRUMLogProp = new Properties();

    /**
     *     * Set the entry points.
     */
    public void setEntryPointsScripts(String entryPointsScripts) {
        // Tokens are trimmed and added to a set, so duplicates collapse; an empty token, as in the
        // middle of a,,b, is kept and matches only an empty path.
        String[] tokens = entryPointsScripts.split(",");
        for (int i = 0; i < tokens.length; i++){
            this.entryPointsScripts.add(tokens[i].trim());
        }
    }

    public void setExcludePointsScripts(String excludePointsScripts) {
        String[] tokens = excludePointsScripts.split(",");
        for (int i = 0; i < tokens.length; i++){
            this.excludePointsScripts.add(tokens[i].trim());
        }
    }
    /**
     *    Set the size of each session's nonce cache
     */
    public void setNonceCacheSize(int nonceCacheSize) {
        this.nonceCacheSize = nonceCacheSize;
    }


    /**
     *     * Change the class for generating random numbers which is used for generating     * nonces. The new random number generator class must be a subclass of 
	 * java.util.Random.
     */
    public void setRandomClass(String randomClass) {
        this.randomClass = randomClass;
    }


    public void init(FilterConfig config) throws ServletException {
        // Real path of the web root with any trailing separator stripped so the relative path
        // below joins cleanly; getRealPath may return null, which is passed on unchanged.
        String withRUM = config.getServletContext().getRealPath(File.separator);
        
        if(withRUM != null){
            if(withRUM.endsWith(File.separator))
                withRUM = withRUM.substring(0,withRUM.lastIndexOf(File.separator));
        }

        // initProps must run before the RumPropsManager getters below; each switch is on only for
        // yes or true, in any case.
        RumPropsManager.initProps(withRUM);
        
        String enableFilter = RumPropsManager.getCSRFPreventionFilter();
        if( enableFilter != null && (
		           enableFilter.equalsIgnoreCase("yes")	|| enableFilter.equalsIgnoreCase("true"))){
            csrfEnabled = true;
        }
        
        String refererCheck = RumPropsManager.getRefererCheck();
        if( refererCheck != null && (
		           refererCheck.equalsIgnoreCase("yes")	|| refererCheck.equalsIgnoreCase("true"))){
            refererCheckEnabled = true;
        }
        
        if(refererCheckEnabled){
            allowedRefererHosts = new ArrayList();
            FileInputStream fileInputStream = null;
            
            try {
                // Four levels above the web root: for a root of /opt/eg/a/b/c/d this reads
                // /opt/eg/lib/eGRUMLog.properties. A read failure is only logged and leaves the
                // properties empty.
                String filePath = withRUM+"//..//..//..//..//lib//eGRUMLog.properties";
                fileInputStream = new FileInputStream(filePath);
                eGRUMLogProp.load(fileInputStream);
            } catch (IOException ex) {
                System.out.println("Separate RUM Collector eGRUMLog.properties file not able to read.(Ignore this log for rumcollector WAR).");
            } finally {
                try {
                    if (fileInputStream != null) fileInputStream.close();
                } catch (IOException ex) {
                }
            }
            
            String ip = eGRUMLogProp.getProperty("ip");
            String port = eGRUMLogProp.getProperty("port");
            String ssl = eGRUMLogProp.getProperty("ssl");
            
            // Without all three keys the Referer check is switched off again, although the extra
            // hosts below are still collected.
            if(ip == null || port == null || ssl == null){
                refererCheckEnabled = false;
            }else{
                
                String proto = "http";
                // Any case of y selects https here.
                if(ssl.equalsIgnoreCase("y")){
                    proto = "https";
                }
                
                managerUrl = proto + "://"+ip+":"+port;
                
                String hostName = ip;
                if (hostName != null && hostName.length() > 0) {
                    allowedRefererHosts.add(hostName);
                }
            }
            
            // This local variable shadows the field, so the list is filled through
            // this.allowedRefererHosts; the value none, in any case, adds no extra hosts.
            String allowedRefererHosts = RumPropsManager.getAllowedRefererHosts();
            if(allowedRefererHosts != null && allowedRefererHosts.length() > 0 && !allowedRefererHosts.equalsIgnoreCase("none")){
                
                String[] allowedRefererHostsArr = allowedRefererHosts.split(",");
                for(int i=0; i<allowedRefererHostsArr.length; i++){
                    allowedRefererHosts = allowedRefererHostsArr[i].trim();
                    this.allowedRefererHosts.add(allowedRefererHosts);
                }
            }
        }
        
        if(csrfEnabled){
            try{
                String value = config.getInitParameter("entryPointsScripts");
                if(value != null && value.length() > 0)
                    setEntryPointsScripts(value);
                // If the class cannot be loaded or built, the stack trace is printed and init
                // still completes with randomSource unset.
                randomSource = (Random) Class.forName(randomClass).newInstance();            
            } catch(Exception e){
                e.printStackTrace();
            }
        }


    }


    public void doFilter(ServletRequest servletRequest,ServletResponse servletResponse,FilterChain filterChain)
		throws IOException, ServletException {
        ServletRequest request = servletRequest;
        ServletResponse response = null;
        // Set before any parameter is read, because the encoding applies only to parameters parsed
        // afterwards.
        request.setCharacterEncoding("UTF-8");
        String sqlInjPrevFilter = RumPropsManager.getSQLInjPrevFilterEnabled();
        if (sqlInjPrevFilter != null && (sqlInjPrevFilter.equalsIgnoreCase("yes") || sqlInjPrevFilter.equalsIgnoreCase("true"))
                && request instanceof HttpServletRequest) {
            // Later code reads parameters through this wrapper, and the chain receives it too.
            request = new MyHttpRequestWrapper((HttpServletRequest) request);
        }
        if (csrfEnabled && (request instanceof HttpServletRequest) &&  (servletResponse instanceof HttpServletResponse)){
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse res = (HttpServletResponse) servletResponse;
            HttpSession session = null;
            
            if (refererCheckEnabled) {
                String refHeader = req.getHeader("Referer");
                // A missing Referer is judged as if it came from managerUrl; if that is empty or
                // the text null, the request gets 403.
                if(refHeader == null){
                    refHeader = managerUrl;
                    if(refHeader == null || refHeader.trim().length() == 0 || refHeader.equalsIgnoreCase("null")){
                        System.out.println(new Date()+" INFO CSRF - Referer Check. Invalid refHeader : "+ refHeader);
                        res.sendError(HttpServletResponse.SC_FORBIDDEN);
                        return;                           
                    }
                }
                URL url = null;
                try{
                    url = new URL(refHeader);
                }catch(MalformedURLException mex){
                     System.out.println(new Date()+" INFO CSRF - Referer Check. Invalid refHeader MalformedURLException : "+ refHeader);
                     res.sendError(HttpServletResponse.SC_FORBIDDEN);
                     return;
                }
                
                String hostName = url.getHost();
                boolean result = hostName.equals(req.getServerName()) || (allowedRefererHosts.contains(hostName));
                if (!result){
                    System.out.println(new Date()+" INFO CSRF - Referer Check. Invalid refHeader host : "+ hostName + "  allowedRefererHosts  "  + allowedRefererHosts + "  req.getServerName() " + req.getServerName());
                    res.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return;
                }
            }
            
            boolean excludePages = false;
            String pathS = req.getServletPath();
            if(pathS != null){
                String requestFrom = req.getParameter("requestFrom");
                // Non-JSP paths are cut at their last slash, so /rumcollector/servlet/Foo is
                // matched as /rumcollector/servlet; JSP paths under /rumcollector are cut the same
                // way below, turning /rumcollector/a/page.jsp into /rumcollector/a.
                if(!pathS.endsWith(".jsp")){
                    pathS = pathS.substring(0,pathS.lastIndexOf("/"));
                }
                
                if(pathS.startsWith("/rumcollector") && excludePointsScripts != null && !excludePointsScripts.isEmpty()){
                    if(pathS.endsWith(".jsp")){
                        pathS = pathS.substring(0,pathS.lastIndexOf("/"));
                    }
                    if(matchPattern(excludePointsScripts,pathS)) {
                        excludePages = true;
                    }
                }
            }


            // Excluded paths skip the nonce check and go on with the unwrapped response, so no
            // nonce is appended to their URLs.
            if (excludePages){
                filterChain.doFilter(req, res);
                return;
            }
            
            boolean entryPoint = false;
            // Only GET and POST can be entry points; the path includes any path info, must start
            // with /rumcollector and must match a pattern in full.
            if ((METHOD_GET.equals(req.getMethod())) || (METHOD_POST.equals(req.getMethod()))) {
                String path = req.getServletPath();
                if (req.getPathInfo() != null)
                    path = path + req.getPathInfo();
                
                if (path != null) {
                    boolean pathEntryPoint = false;

                    if(path.startsWith("/rumcollector") && entryPointsScripts != null && !entryPointsScripts.isEmpty()){
                        pathEntryPoint = matchPattern(entryPointsScripts,path);
                    }
                    
                    if(pathEntryPoint){
                        entryPoint = true;
                    }
                }
            }


            // The session is created if needed so that the nonce cache has somewhere to live.
            session = req.getSession(true);
            LruCache nonceCache = (LruCache) session.getAttribute(CSRF_NONCE_SESSION_ATTR_NAME);
            if (!entryPoint) {
                
                String previousNonce = req.getParameter(CSRF_NONCE_REQUEST_PARAM);
                // With no cache yet, so before the session has visited an entry point, the check
                // is skipped; a missing parameter gives a null nonce, which is never cached, so it
                // is refused once a cache exists.
                if (nonceCache != null && !nonceCache.contains(previousNonce)) {
                    System.out.println(new Date()+" INFO CSRF Nonce not in cache");
                    res.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return;
                }
                // Links in this response reuse the nonce the request presented; if that was null,
                // the wrapper leaves URLs unchanged.
                response = new CsrfResponseWrapper(res, previousNonce);
            } else {
                if (nonceCache == null) {
                    nonceCache = new LruCache(nonceCacheSize);
                    req.getSession().setAttribute(CSRF_NONCE_SESSION_ATTR_NAME, nonceCache);
                }
                String newNonce = generateNonce();
                // Each entry-point request adds a new nonce; at the default size of 30, the 31st
                // addition drops the oldest, so links on older pages stop passing the check.
                nonceCache.add(newNonce);
                response = new CsrfResponseWrapper(res, newNonce);
            }
        } else {
            response = servletResponse;
        }
        filterChain.doFilter(request, response);
    }

    public void destroy() {
    }

    protected String generateNonce() {
        // Sixteen random bytes give a 32-character upper-case hex string.
        byte random[] = new byte[16];
        
        // 将随机数生成器输出的字节数组转换为十六进制数字, 并放入StringBuilder, 最后返回字符串 
        StringBuilder buffer = new StringBuilder();
        randomSource.nextBytes(random);
        for (int j = 0; j < random.length; j++) {
            // Each byte is split into its high and low nibble: for 0xAF, b1 is 10 and b2 is 15,
            // written as A and F. Masking before the shift keeps a negative byte from
            // sign-extending.
            byte b1 = (byte) ((random[j] & 0xf0) >> 4);
            byte b2 = (byte) (random[j] & 0x0f);
            if (b1 < 10) buffer.append((char) ('0' + b1));
            else buffer.append((char) ('A' + (b1 - 10)));
            if (b2 < 10) buffer.append((char) ('0' + b2));
            else buffer.append((char) ('A' + (b2 - 10)));
        }
        return (buffer.toString());
    }

    protected static class CsrfResponseWrapper
        extends HttpServletResponseWrapper {
        private String nonce;

        public CsrfResponseWrapper(HttpServletResponse response, String nonce) {
            super(response);
            this.nonce = nonce;
        }

        /**
         * The older-spelled methods delegate to the URL variants, so the nonce is added exactly
         * once whichever is called.
         */
        public String encodeRedirectUrl(String url) {
            return encodeRedirectURL(url);
        }

        public String encodeRedirectURL(String url) {
            return addNonce(super.encodeRedirectURL(url));
        }

        public String encodeUrl(String url) {
            return encodeURL(url);
        }

        public String encodeURL(String url) {
            return addNonce(super.encodeURL(url));
        }

        /**
         * The fragment is removed before the query so a question mark inside it is not taken as
         * the query start; with nonce ABC, list.jsp?a=1#top becomes
         * list.jsp?a=1&com.eg.CSRF_NONCE=ABC#top and x.jsp becomes x.jsp?com.eg.CSRF_NONCE=ABC.
         */
        private String addNonce(String u) {
            if ((u == null) || (nonce == null)) return (u);
            String url = u;
            String query = "";
            String anchor = "";
            int pound = url.indexOf('#');
            if (pound >= 0) {
                anchor = url.substring(pound);
                url = url.substring(0, pound);
            }
            int question = url.indexOf('?');
            if (question >= 0) {
                query = url.substring(question);
                url = url.substring(0, question);
            }
            StringBuilder sb = new StringBuilder(url);
            if (query.length() > 0) {
                sb.append(query);
                sb.append('&');
            } else {
                sb.append('?');
            }
            
            sb.append(CSRF_NONCE_REQUEST_PARAM);
            sb.append('=');
            sb.append(nonce);
            sb.append(anchor);
            return (sb.toString());
        }
    }

    /**
     *     * An <code>LruCache</code> represents a simple LRU cache with a fixed
     	* size.
     */
    private static class LruCache  {
        
        /** *The cache.*/
        private final Map cache;
        
        public LruCache(final int cacheSize) {
            // Insertion-ordered LinkedHashMap: lookups do not refresh an entry, so once the size
            // exceeds cacheSize the nonce added earliest is dropped.
            cache = new LinkedHashMap() {
                private static final long serialVersionUID = 1L;
                
                protected boolean removeEldestEntry(Map.Entry eldest) {
                    if(size() > cacheSize) { return true; }
                    else { return false; }
                }
                
            };
        }
        
        /**
         *         * Adds the nonce into the cache.         
			@param nonce
             the nonce         
         */
        public void add(String nonce) {
            // Synchronized because one session's cache can be reached by concurrent requests.
            synchronized(cache) {
                cache.put(nonce, null);
            }
        }

        /**
         * Checks to see if the nonce is in the cache.
         *
         * @return <code>true</code> if and only if the nonce is in the cache.
         */
        public boolean contains(String nonce) {
            synchronized(cache) {
                return cache.containsKey(nonce);
            }
        }

        public String toString() {
            return cache.toString();
        }

     }

    
    private boolean matchPattern(Set entryOrExcludeEntryPointsScripts, String path){
        boolean doesPathEntryMatches = false;
        Iterator iterator = entryOrExcludeEntryPointsScripts.iterator();
	while(iterator.hasNext()){
            String entryPoint = (String)iterator.next();
            if(entryPoint.indexOf("*") != -1) {
                entryPoint = entryPoint.replace("*", "\\w*"); 
            }
            
            // /servlet 路径中的点替换为 dot
            if(entryPoint != null && entryPoint.startsWith("/servlet") && entryPoint.indexOf(".") != -1){
                // For /servlet patterns and paths each dot becomes the text dot on both sides, so
                // /servlet/a.b is compared as /servlet/adotb.
                entryPoint = entryPoint.replace(".", "dot");
            }
                    
            java.util.regex.Pattern p1 = java.util.regex.Pattern.compile(entryPoint);
            // /servlet 路径中的点替换为 dot
            if(path != null && path.startsWith("/servlet") && path.indexOf(".") != -1){
                path = path.replace(".", "dot");
            }
            java.util.regex.Matcher m1 = p1.matcher(path);
            if(m1.matches()){
                doesPathEntryMatches = true;
                break;
            }
        }
        return doesPathEntryMatches;
    }

}
