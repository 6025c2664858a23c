window["egrum-debug-nav"]=false;
window["egrum-debug-rsrc"]=false;
