// The stand-in server (stubs/server), written from the app's callers: not the real server.
// Sites (SitesManager): the company's sites, each a page of text and a tag its people hold
// (SiteActivity lists them through the user_get request with that tag). A TAG_COLLECTION custom
// link lists the sites carrying its id.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class Sites {

    private final Requests mRequests;
    private final State mState;

    Sites(Requests requests, StandInServer server, State state) {
        mRequests = requests;
        mState = state;
        requests.on("b/m/v1/sites_get_all", this::sites);
    }

    /** GetSites {i: custom link id or absent, d} -> rlb_s_a GetSitesResponse {x: [SiteIf {t, x, g, i}], d}. */
    private void sites(Requests.Request r) {
        String link = r.str("i");
        JsonArray list = new JsonArray();
        synchronized (mState) {
            for (State.Site s : mState.sites) {
                if (link != null && !link.equals(s.link)) continue;
                JsonObject o = new JsonObject();
                o.addProperty("t", s.title);
                o.addProperty("x", s.text);
                o.addProperty("g", s.tag);
                if (s.link != null) o.addProperty("i", s.link);
                list.add(o);
            }
        }
        JsonObject m = Requests.answer("rlb_s_a", Requests.OK);
        m.add("x", list);
        mRequests.reply(r, m);
    }
}
