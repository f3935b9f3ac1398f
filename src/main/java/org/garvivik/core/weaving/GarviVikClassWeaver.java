package org.garvivik.core.weaving;

import de.dfki.inquisitor.file.FileUtilz;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.logging.Logger;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;

import org.garvivik.GarviVik;
import org.garvivik.core.GarviVikException;

public class GarviVikClassWeaver
{

    public static void main(String[] args) throws Exception
    {
	weaveClasses();
    }
    
    protected static boolean bClassesWeaved = false;
    
    /**
     * Weaves the Lucene classes with GarviVik specific functionalities. This is 
     * necessary for GarviVik term relevance explanation.
     * @throws Exception when the weaving was performed too late. Invoke GarviVik.weaveClasses(); before the Lucene classes are 
     * first used (i.e. loaded by the class loader)
     */
    public static void weaveClasses() throws NotFoundException, IOException{
	// A completed run makes later calls return at once. The flag is set only after every class is
	// written, so a failed run can be tried again.
	if(bClassesWeaved)
	    return;
	
	// The pool is passed to TermRelevancesCollector, which supplies the classes that are loaded
	// and written below.
	ClassPool classPool = ClassPool.getDefault();
	LinkedList<CtClass> llClasses2Load = new LinkedList<CtClass>();
	
	try{
	    //weave auxiliary classes for GarviVik term weighting
	    llClasses2Load.addAll(TermRelevancesCollector.weaveClasses(classPool));
	    
	    //write to disk
	    Logger.getLogger(GarviVik.class.getName()).info("..will delete old classes from disk");
	    // Old output under weavedClasses/org is cleared first, so classes from an earlier run do
	    // not stay beside the new ones.
	    FileUtilz.deleteDirectory(new File("weavedClasses/org"));
	    Logger.getLogger(GarviVik.class.getName()).info("..will write weaved classes to disk");
	    // Each class is loaded before it is written, so a class that the class loader has already
	    // loaded fails here.
	    for(CtClass weavedClass : llClasses2Load){    	
		//just to make sure all modified classes are really loaded
		weavedClass.toClass(Thread.currentThread().getContextClassLoader(), weavedClass.getClass().getProtectionDomain());
		
	        weavedClass.writeFile("weavedClasses");
	    }
	    Logger.getLogger(GarviVik.class.getName()).info("..done");
	    bClassesWeaved = true;
	}
	catch(CannotCompileException e){
	    // Javassist reports a class that is already loaded as CannotCompileException. It is
	    // rethrown with the required call order.
	    throw new GarviVikException("Class weaving was performed too late. Invoke 'GarviVik.weaveClasses();' before the Lucene classes are first used" +
		    			"\n" +
		    			"(i.e. loaded by the class loader). For details, look at the org.garvivik.core.weaving package" +
		    			"\n" +
		    			"This is necessary for GarviVik term relevance explanation.", e);
	}
    }
}
