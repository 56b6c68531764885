/*
 * Describes one listed app: type, category, language, localized title and description, links,
 * flags and ordering, all as public nullable fields. It can be built from a package id alone, or
 * by a caller-supplied callback that fills the fields on the new instance. Identity rests only on
 * packageId, so two objects with the same package id are equal whatever their other fields hold.
 */
package com.bravolor.mainmodel.helper.admanagment;

import androidx.annotation.Nullable;

import java.util.Objects;

public class AppObject {

    /**
     * A boxed Integer so that a missing value stays null; getType supplies the fallback.
     */
    public Integer type;

    /**
     * for categories
     */
    public AppCategory category;

    public AppLanguage language;

    public LocaleString title;
    public LocaleString description;
    public AppIcon icon;
    public String url;
    public String packageId;
    public String newPackageId;
    public Integer count;

    public String imageUrl;

    /**
     * Boxed like the other flags and numbers, so each may be null when not set.
     */
    public Boolean isHidden;

    public Integer versionCode;

    public Integer orderNumber;

    public Boolean isFeatured;

    public Boolean checkingAppLife;

    public Boolean forceUpdating;

    public Integer rating;

    public AppObject(String packageId) {
        this.packageId = packageId;
    }

    /**
     * Hands the half-built object to the callback, which must set packageId itself if equality and
     * hashing are to work.
     */
    public AppObject(initialization intObject) {
        intObject.onInit(this);
    }

    public int getType() {
        // Returns 2 whenever type was never set.
        return this.type != null ? this.type : 2;
    }

    public interface initialization {
        void onInit(AppObject settings);
    }

    @Override
    public String toString() {
        return "AppObject{" +
                "type=" + type +
                ", category=" + category +
                ", language=" + language +
                ", title=" + title +
                ", description=" + description +
                ", icon=" + icon +
                ", url='" + url + '\'' +
                ", packageId='" + packageId + '\'' +
                ", newPackageId='" + newPackageId + '\'' +
                ", count=" + count +
                ", imageUrl='" + imageUrl + '\'' +
                ", isHidden=" + isHidden +
                ", versionCode=" + versionCode +
                ", orderNumber=" + orderNumber +
                ", isFeatured=" + isFeatured +
                ", checkingAppLife=" + checkingAppLife +
                ", forceUpdating=" + forceUpdating +
                ", rating=" + rating +
                '}';
    }

    @Override
    public boolean equals( @Nullable Object obj )
    {
        if( this == obj ) return true;
        if( obj == null || getClass() != obj.getClass() ) return false;
        AppObject appObject = (AppObject) obj;
        // Only packageId is compared; two objects whose packageId is null are equal.
        return Objects.equals( packageId, appObject.packageId );
    }

    @Override
    public int hashCode()
    {
        // Matches equals: hashes packageId alone, and 0 when it is null.
        return packageId != null ? packageId.hashCode() : 0;
    }
}
