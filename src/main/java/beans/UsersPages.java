/*
 * Tracks the current page of a paged user list, the last page once it is known, the entity and the
 * search text. Changing the entity or the search, or any property-change event, sends it back to
 * page 0 with the last page unknown.
 */
package beans;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;

public class UsersPages implements Serializable, PropertyChangeListener {

    private int entityId;
    private int curPage;
    private int lastPage;
    private String search;

    public UsersPages() {
        this.reset();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        this.resetPage();
    }

    public PropertyChangeListener getListener() {
        return this;
    }

    public void setEntityId(int entityId) {
        if (entityId != this.entityId) {
            this.resetPage();
            this.entityId = entityId;
        }
    }

    public void reset() {
        this.resetPage();
        this.search = null;
    }

    public void resetPage() {
        curPage = 0;
        // MAX_VALUE means no last page has been found yet, so nextPage can keep advancing.
        lastPage = Integer.MAX_VALUE;
    }

    public void nextPage() {
        if (curPage < lastPage) curPage++;
    }

    public void prevPage() {
        if (curPage > 0) curPage--;
    }

    public void setLastPage() {
        // Marks the current page as the last, so nextPage stops here and isLastPage becomes true.
        lastPage = curPage;
    }

    public boolean isFirstPage() {
        return curPage == 0;
    }

    public boolean isLastPage() {
        return curPage == lastPage;
    }

    public int getCurPage() {
        return curPage;
    }

    public void setNav(String nav) {
        // indexOf must be above 0, so a match at the very first character is ignored. Other values
        // do nothing, and a null nav throws NullPointerException.
        if (nav.equals("next") || nav.indexOf("images/next.") > 0) {
            nextPage();
        } else if (nav.equals("prev") || nav.indexOf("images/prev.") > 0) {
            prevPage();
        }
    }

    public void setSearch(String search) {
        // Null and empty are treated alike, and the page is reset only when the search really
        // changes.
        if (search == null || search.length() == 0) {
            if (this.search == null) return;
            search = null;
        } else {
            if (search.equals(this.search)) return;
        }
        resetPage();
        this.search = search;
    }

    public String getSearch() {
        return search;
    }

}
