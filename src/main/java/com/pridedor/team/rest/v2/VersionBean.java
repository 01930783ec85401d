/*
 * Carries a project version as a JSON/XML-bound view. It is filled either from a Jira Version,
 * which supplies its own project, or from a Tempo project version paired with a Tempo project.
 * Both constructors copy the same fields in the same way. They format the optional dates as
 * day-only yyyy-MM-dd strings and build a relative link from the project key and version id.
 */
package com.pridedor.team.rest.v2;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.pridedor.platform.api.project.TempoProject;
import com.pridedor.platform.api.project.TempoProjectVersion;

import java.net.URI;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import org.apache.commons.lang.StringUtils;
import org.joda.time.LocalDate;

public class VersionBean {

    @XmlAttribute
    private String id;

    @XmlAttribute
    private String description;

    @XmlAttribute
    private String name;

    @XmlAttribute
    private Boolean archived;

    @XmlAttribute
    private Boolean released;

    @XmlAttribute
    private String releaseDate;

    @XmlAttribute
    private String startDate;

    @XmlElement
    private String projectName;

    @XmlElement
    private String projectKey;

    @XmlElement
    private URI self;

    /**
     * No-argument constructor for the XML binding to create an empty instance; every field stays
     * null.
     */
    public VersionBean() {
    }

    public VersionBean(final Version version) {
        Project project = version.getProject();
        id = version.getId().toString();
        name = version.getName();
        // stripToNull turns an empty or whitespace-only description into null, so blank text and a
        // missing description end up the same.
        description = StringUtils.stripToNull(version.getDescription());
        // A missing start or release date leaves the field null; otherwise only the calendar day
        // is kept, with year, month and day zero-padded and joined by hyphens.
        if (version.getStartDate() != null) {
            startDate = new LocalDate(version.getStartDate()).toString("yyyy-MM-dd");
        }
        if (version.getReleaseDate() != null) {
            releaseDate = new LocalDate(version.getReleaseDate()).toString("yyyy-MM-dd");
        }
        archived = version.isArchived();
        released = version.isReleased();
        self = generateVersionLink(project.getKey(), version.getId());
        projectKey = project.getKey();
        projectName = project.getName();
    }

    public VersionBean(final TempoProjectVersion version, final TempoProject project) {
        id = version.getId().toString();
        name = version.getName();
        description = StringUtils.stripToNull(version.getDescription());
        if (version.getStartDate() != null) {
            startDate = new LocalDate(version.getStartDate()).toString("yyyy-MM-dd");
        }
        if (version.getReleaseDate() != null) {
            releaseDate = new LocalDate(version.getReleaseDate()).toString("yyyy-MM-dd");
        }
        self = generateVersionLink(project.getKey(), version.getId());
        projectKey = project.getKey();
        projectName = project.getName();
        archived = version.isArchived();
        released = version.isReleased();
    }

    /**
     * Builds a relative URI with no leading slash: for key ABC and id 10001 it yields
     * browse/ABC/fixversion/10001.
     */
    private URI generateVersionLink(String projectKey, long versionId) {
        return URI.create("browse/" + projectKey + "/fixversion/" + versionId);
    }

}
