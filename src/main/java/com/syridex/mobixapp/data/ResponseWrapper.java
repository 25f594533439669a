package com.syridex.mobixapp.data;

/*This class is for wrapping parameters of response. Now wrapping only:
* fileIsReaden, responseIsTrue, response. But can wrap any other parameters. */
public class ResponseWrapper {
    /**
     * Starts as an empty Response, so toString never sees a null response.
     */
    public Response response = new Response();
    public boolean fileIsReaden = false;
    public boolean responseIsTrue = false;

    public String toString(){
        return response.toString();
    }
}
