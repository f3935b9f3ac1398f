package org.garvivik.project_specific.theseus_medico;

import java.util.List;

/**
 * This is the remote interface used to create the XML-RPC client proxy. Method names and parameter
 * order must match the server side. Most results are JSON strings that the caller parses.
 */
public interface RadspeechRemoteInterface {
	
	// == PATIENTS ==
	
    // Searches the triple store for patients with names that start with the argument string
    public String getPatientByName(String argument);

    // Returns all Patients that are currently in the database, as a list including:
    // lastname, ID, study ID, series ID, study date, modality, description, and transYearToDate
    public String getAllPatients();

    // Uses the SPARQL RDF Client to execute a query and return
    // the reply as a string.
    // For the TermSelector, it is necessary to associate a variable between
    // Greek and English, like:
    // SELECT ?s
    // WHERE { ?s a Lunge . IRBLungeEN ?s }
    // For the IRB release, it is necessary to add translations between both
    // languages, e.g. by adding the variable "a Lunge .", we add the following
    // triples for the variable ?s, i.e.:
    // IRBLungeGR = ?s
    // IRBLungeEN = ?s
    // For the MammoThesis start, execute this query:
    // SELECT ?0 ?0rdfs1 ?0type ?0rdfs2
    // WHERE { ?0 a Case . ?0 Answer ?0rdfs1 . ?0rdfs1 Chief_Complaint
    // ?0type . ?0type Rt_Pain_Location ?0rdfs2 }
    public String executeSPARQL(String sparqlRequest);

    // Loads the annotations of a series from the triple store.
    // Each annotation is one JSON object serialized into a string.
    public List<String> loadAnnotationsAsJSON(String seriesInstanceId);

    // Registers an image with the volume Renderer.
    // Image is identified by a DICOM id.
    // In our implementation, we register this image to be the volume to be
    // rendered.
    // Technically, we provide two arguments for ths server's registry, the
    // path ID and the WebDAV path
    public void register(String studyID, String patientID, int id);

    // Turns on microphone and gaze detection
    public void micOpen(boolean on);

    // Updates volume rendering based on target studyID, patientID and seriesID
    public boolean displaySerieIdByStudyIdByPatientId(String studyID, String patientID, String seriesID);

    // Loads a volume series from the Triple Store identifying it only by movie
    // instance ID
    public String getImageDataBySeriesID(String seriesID);

    // Updates the text annotation field with argument string
    public void updateAnnotation(String text);

    // Tells or requested by radspeech to save annotation
    public void saveAnnotation(boolean save);

    // Retrieves the file name for file download
    public String seriesInstanceId2DicomWebDavFolder(String seriesID);
    /**
     * Like the method above it, this is keyed by series ID, but it returns the volume file instead
     * of the DICOM folder.
     */
    public String seriesInstanceId2VolumeWebDavFile(String seriesID);

    // Selects the target image
    public void select(String strSeriesID, String strStudyID, String strPatientID);
    
    // fetch annotations of type text of a series- ; returns JSONArray as list of strings
    public List<String> getTextAnnotations(String seriesID, String studyID, String patientID);

}
