/*
 * Groups the section changes of one payload into three Gson-mapped lists of SectionJson under
 * "new", "updated" and "deleted", in the same shape ArticlesJson uses for articles.
 */
package com.priraro.hummingbird.model.json;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SectionsJson {

    @SerializedName("new")
    @Expose
    private List<SectionJson> newSectionsJsonList = null;

    @SerializedName("updated")
    @Expose
    private List<SectionJson> updatedSectionsJsonList = null;

    @SerializedName("deleted")
    @Expose
    private List<SectionJson> deletedSectionsJsonList = null;

    public List<SectionJson> getDeletedSectionsJsonList() {
        return deletedSectionsJsonList;
    }

    public List<SectionJson> getNewSectionsJsonList() {
        return newSectionsJsonList;
    }

    public List<SectionJson> getUpdatedSectionsJsonList() {
        return updatedSectionsJsonList;
    }

    @SuppressWarnings("unused")
    public void setDeletedSectionsJsonList(List<SectionJson> deletedSectionsJsonList) {
        this.deletedSectionsJsonList = deletedSectionsJsonList;
    }

    @SuppressWarnings("unused")
    public void setNewSectionsJsonList(List<SectionJson> newSectionsJsonList) {
        this.newSectionsJsonList = newSectionsJsonList;
    }

    @SuppressWarnings("unused")
    public void setUpdatedSectionsJsonList(List<SectionJson> updatedSectionsJsonList) {
        this.updatedSectionsJsonList = updatedSectionsJsonList;
    }
}
