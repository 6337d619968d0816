/*
 * Builds and manages one GL shader program from vertex and fragment source text that is
 * accumulated in memory. Code added through the add methods sits in lists until a compile method
 * copies it into a freshly created shader object. linkProgram compiles whichever stage is out of
 * date, creates a new program object, attaches the shaders, applies the stored attribute bindings
 * and links. Three flags track which GL objects still match the current source: adding code or a
 * binding clears them, and getProgramID and getUniformLocation throw until a link succeeds again.
 * install links on demand, and dispose deletes the GL objects but keeps the source so that
 * everything can be rebuilt.
 */
package glsl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.media.opengl.GL;

/**
 * An object of this class represents a GLSL shader program, consisting of
 * a vertex shader and a fragment shader that are compiled, linked, and
 * stored as a shader program in GL.  This is essentially just a convenient
 * wrapper for three OpenGL objects: a vertex shader object, a fragment shader
 * object, and a program object, along with a set of attribute location bindings.
 */
public class GLSLProgram {
    
    /**
     * Stays null until the first add, and null means the stage is left out of the program;
     * compileVertexShader returns true for it and linkProgram skips it.
     */
    private ArrayList<String> vertexProgram;  // Source code for the vertex program.
    private ArrayList<String> fragmentProgram;  // Source code for the fragment program.
    
    /**
     * Each compile or link replaces the stored ID, deleting the previous object first when its ID
     * is positive, so repeated rebuilds do not pile up GL objects.
     */
    private int vertexShaderID = -1;   // These IDs might be negative, which 
    private int fragmentShaderID = -1; // means that the source code has not
    private int programID = -1;        // been compiled or has been disposed.
    private boolean vertexShaderCompiled;   //  True after successful compilation.
    private boolean fragmentShaderCompiled; //  True after successful compilation.
    /**
     * Cleared by every add method, by bindAttributeLocation and at the start of linkProgram, so it
     * is true only while the linked program matches all current source and bindings.
     */
    private boolean programLinked;          //  True after successful linking.
    
    /**
     * Maps attribute name to index; binding the same name again replaces its earlier index. The
     * entries reach GL only inside linkProgram, before glLinkProgram.
     */
    private Map<String, Integer> attributeBindings;
    
    /**
     * Get the program ID, which is a value that is returned by GL when the program is
     * created.  The return value is a positive integer.
     * @throws  An IllegalStateException if the program has not been successfully 
     * compiled and linked.
     */
    public int getProgramID() {
        // Tests the flag rather than the ID, so a program object that exists but failed its last
        // link is still refused.
        if (programLinked == false)
            throw new IllegalStateException("Program ID is only available after program linking.");
        return programID;
    }
    
    /**
     * Return the uniform variable location for a uniform variable in this shader
     * program, or -1 if no uniform variable of the given name exists.
     * @throws IllegalStateException If the program object has not been created on
     *    the GPU because the shader program has not been compiled and linked.
     */
    public int getUniformLocation(GL gl, String uniformName) {
        if (programLinked == false)
            throw new IllegalStateException("Uniform locations are only available after program linking.");
        // The name is passed to GL unchanged; GL reports -1 for names that are not active uniforms
        // in the linked program.
        return gl.glGetUniformLocation(programID,uniformName);
    }
    
    /**
     * Binds an attribute variable to a particular vertex attribute index (which can
     * be set with glVertexAttribPointer); the binding does not take effect until after 
     * the program is linked (or relinked).
     * @param attributeVariableName Name of the variable in the shader program source.
     *    This is the name of an attribute variable, not a uniform variable.
     * @param attributeIndex Index of the vertex attribute for the variable to bind to.
     */
    public void bindAttributeLocation(String attributeVariableName, int attributeIndex) {
        if (attributeBindings == null)
            attributeBindings = new HashMap<String,Integer>();
        attributeBindings.put(attributeVariableName,attributeIndex);
        // Clearing the flag makes install relink, which is the only point where the new binding is
        // applied.
        programLinked = false;
    }
    
    /**
     * Add some source code to the vertex program.  If the source code has
     * already been compiled, this will invalidate it, so that a new call to
     * compileVertexShader will be needed.
     * @throws IllegalArgumentException if sourceString is null.
     */
    public void addVertexShaderCode(String sourceString) {
        if (sourceString == null)
            throw new IllegalArgumentException("Source string cannot be null.");
        if (vertexProgram == null)
            vertexProgram = new ArrayList<String>();
        vertexProgram.add(sourceString);
        // Both flags drop so that the next link recompiles this stage and relinks, keeping the
        // earlier pieces and appending the new one after them.
        vertexShaderCompiled = false;
        programLinked = false;
    }
    
    /**
     * Add some source code to the fragment program.  If the source code has
     * already been compiled, this will invalidate it, so that a new call to
     * compileFragmentShader will be needed.
     * @throws IllegalArgumentException if sourceString is null.
     */
    public void addFragmentShaderCode(String sourceString) {
        if (sourceString == null)
            throw new IllegalArgumentException("Source string cannot be null.");
        if (fragmentProgram == null)
            fragmentProgram = new ArrayList<String>();
        fragmentProgram.add(sourceString);
        fragmentShaderCompiled = false;
        programLinked = false;
    }
    
    
    /**
     * Compiles the shader source code that was added with the
     * addVertexShaderCode() method.
     * @return true if vertex program was successfully compiled.
     * @param infoLog If this is non-null, then additional information about the
     *   compilation will be stored in this string buffer, such as error messages.
     */
    public boolean compileVertexShader(GL gl, StringBuffer infoLog) {
        // With no vertex source there is nothing to compile and no shader object is created, yet
        // the call still reports success.
        if (vertexProgram == null)
            return true;
        // Copies each piece and its length into parallel arrays; for pieces of 120 and 45
        // characters GL receives a count of 2 and lengths {120, 45}, and it joins the pieces in
        // the order they were added.
        String[] sourceStrings = new String[vertexProgram.size()];
        int[] sourceStringLengths = new int[vertexProgram.size()];
        for (int i = 0; i < sourceStrings.length; i++) {
            sourceStrings[i] = vertexProgram.get(i);
            sourceStringLengths[i] = sourceStrings[i].length();
        }
        if (vertexShaderID > 0) // Delete the shader object.
            gl.glDeleteShader(vertexShaderID);
        // A new shader object is created on every compile rather than recompiling the old one, so
        // the source always matches the current list.
        vertexShaderID = gl.glCreateShader(GL.GL_VERTEX_SHADER);
        gl.glShaderSource(vertexShaderID, sourceStrings.length, sourceStrings, sourceStringLengths, 0);
        gl.glCompileShader(vertexShaderID);
        int[] result = new int[1];
        gl.glGetShaderiv(vertexShaderID, GL.GL_COMPILE_STATUS, result, 0);
        // GL reports compile status as an int, and any nonzero value counts as success.
        vertexShaderCompiled = (result[0] != 0);
        if (infoLog != null) {
            // The same one-element array is reused, first for the log length and then as the
            // output for the length GL actually writes.
            gl.glGetShaderiv(vertexShaderID, GL.GL_INFO_LOG_LENGTH, result, 0);
            if (result[0] > 0) {
                byte[] log = new byte[result[0]];
                gl.glGetShaderInfoLog(vertexShaderID, log.length, result, 0, log, 0);
                // Each byte is turned into a char one at a time, and the text is appended after
                // whatever the buffer already holds.
                for (int i = 0; i < result[0]; i++)
                    infoLog.append( (char)log[i] );
            }
        }
        return vertexShaderCompiled;
    }
    
    /**
     * Compiles the shader source code that was added with the
     * addFragmentShaderCode() method.
     * @return true if fragment program was successfully compiled.
     * @param infoLog If this is non-null, then additional information about the
     *   compilation will be stored in this string buffer, such as error messages.
     */
    public boolean compileFragmentShader(GL gl, StringBuffer infoLog) {
        // Works the same way as compileVertexShader, but on the fragment list, fragmentShaderID
        // and fragmentShaderCompiled.
        if (fragmentProgram == null)
            return true;
        String[] sourceStrings = new String[fragmentProgram.size()];
        int[] sourceStringLengths = new int[fragmentProgram.size()];
        for (int i = 0; i < sourceStrings.length; i++) {
            sourceStrings[i] = fragmentProgram.get(i);
            sourceStringLengths[i] = sourceStrings[i].length();
        }
        if (fragmentShaderID > 0) // Delete the shader object.
            gl.glDeleteShader(fragmentShaderID);
        fragmentShaderID = gl.glCreateShader(GL.GL_FRAGMENT_SHADER);
        gl.glShaderSource(fragmentShaderID, sourceStrings.length, sourceStrings, sourceStringLengths, 0);
        gl.glCompileShader(fragmentShaderID);
        int[] result = new int[1];
        gl.glGetShaderiv(fragmentShaderID, GL.GL_COMPILE_STATUS, result, 0);
        // A failed compile leaves fragmentShaderID set, so linkProgram and dispose still see and
        // delete this object later.
        fragmentShaderCompiled = (result[0] != 0);
        if (infoLog != null) {
            gl.glGetShaderiv(fragmentShaderID, GL.GL_INFO_LOG_LENGTH, result, 0);
            if (result[0] > 0) {
                byte[] log = new byte[result[0]];
                gl.glGetShaderInfoLog(fragmentShaderID, log.length, result, 0, log, 0);
                for (int i = 0; i < result[0]; i++)
                    infoLog.append( (char)log[i] );
            }
        }
        return fragmentShaderCompiled;
    }
    
    
    /**
     * Links the vertex and fragment shader source code that has been added by
     * the addVertexShaderCode() and addFragmentShaderCode() methods.  If either
     * of those methods has not been called, then the corresponding shader is
     * missing from the shader program.  If necessary, one or both of the
     * shaders is compiled.
     * @return true if a linked shader program has been generated and stored in
     *    this object, as a result of this method.
     * @param infoLog If this is non-null, then additional information about the
     *   compilation will be stored in this string buffer, such as error messages.
     */
    public boolean linkProgram(GL gl, StringBuffer infoLog) {
        // Cleared before any check, so every early return below leaves the getters throwing.
        programLinked = false;
        if (fragmentProgram == null && vertexProgram == null) {
            if (infoLog != null)
                infoLog.append("(No vertex or fragment shader code has been specified.)\n");
            return false;
        }
        // Only a stage that has source and is not yet compiled gets compiled; a stage compiled
        // earlier is reused as it is.
        if (vertexProgram != null && ! vertexShaderCompiled) {
            if ( ! compileVertexShader(gl,infoLog) ) {
                if (infoLog != null)
                    infoLog.append("\n\n(Error occured during vertex shader compilation.)\n");
                return false;
            }
            else if (infoLog != null) // Don't show info log for successful compile!
                infoLog.setLength(0);
        }
        // The vertex stage is checked first, so a failing vertex shader returns before the
        // fragment shader is compiled.
        if (fragmentProgram != null && ! fragmentShaderCompiled) {
            if ( ! compileFragmentShader(gl,infoLog) ) {
                if (infoLog != null)
                    infoLog.append("\n\n(Error occured during fragment shader compilation.)\n");
                return false;
            }
            else if (infoLog != null) // Don't show info log for successful compile!
                infoLog.setLength(0);
        }
        // The previous program is deleted before linking, so after a failed relink no older
        // working program remains available.
        if (programID > 0) // Delete the program object.
            gl.glDeleteProgram(programID);
        programID = gl.glCreateProgram();
        // Only a stage with a positive ID is attached, so a program built from one kind of source
        // contains only that shader.
        if (fragmentShaderID > 0)
            gl.glAttachShader(programID, fragmentShaderID);
        if (vertexShaderID > 0)
            gl.glAttachShader(programID, vertexShaderID);
        // Attribute bindings only take effect when the program is linked.
        if (attributeBindings != null) {
            // Every stored binding is applied on every link, and the order is unimportant because
            // each entry names its own index.
            for (Map.Entry<String,Integer> pair : attributeBindings.entrySet()) {
                gl.glBindAttribLocation(programID,pair.getValue(),pair.getKey());
            }
        }
        gl.glLinkProgram(programID);
        int[] result = new int[1];
        gl.glGetProgramiv(programID, GL.GL_LINK_STATUS, result, 0);
        // The link result sets the flag directly, so getProgramID and getUniformLocation work
        // exactly when this link succeeded.
        programLinked = (result[0] != 0);
        if (infoLog != null) {
            gl.glGetProgramiv(programID, GL.GL_INFO_LOG_LENGTH, result, 0);
            if (result[0] > 0) {
                byte[] log = new byte[result[0]];
                gl.glGetProgramInfoLog(programID, log.length, result, 0, log, 0);
                for (int i = 0; i < result[0]; i++)
                    infoLog.append( (char)log[i] );
            }
        }
        return programLinked;
    }
    
    
    /**
     * Makes this shader program current in GL, replacing the fixed function
     * pipeline.  This is done in part by calling glUseProgram(programID).  It
     * is necessary to link the program (which is done automatically by the
     * method, if it hasn't already been done explicitly) before the
     * shader program can be installed.
     * @return true if the shader program has been installed.
     */
    public boolean install(GL gl) {
        // Links with a null log, so failures here give no message; call linkProgram with a buffer
        // to find out why.
        if ( ! programLinked ) {
            if ( ! linkProgram(gl,null) )
                return false;
        }
        // Empties the GL error queue so that the check after glUseProgram reflects only that call.
        while ( gl.glGetError() != GL.GL_NO_ERROR )
            ; // clear out existing error
        gl.glUseProgram(programID);
        // Success means glUseProgram raised no GL error.
        if (gl.glGetError() == GL.GL_NO_ERROR)
            return true;
        else
            return false;
    }
    
    
    /**
     * Delete all OpenGL objects that have been created for this shader program, 
     * including the program object and the objects for the vertex and fragment
     * programs.
     */
    public void dispose(GL gl) {
        // Deletes every object whose ID is not negative, then resets the state below.
        if (programID >= 0)
            gl.glDeleteProgram(programID);
        if (vertexShaderID >= 0)
            gl.glDeleteShader(vertexShaderID);
        if (fragmentShaderID >= 0)
            gl.glDeleteShader(fragmentShaderID);
        // The source lists and attribute bindings are kept, so a later install recompiles and
        // relinks from the same code.
        vertexShaderID = -1;
        fragmentShaderID = -1;
        programID = -1;
        vertexShaderCompiled = false;
        fragmentShaderCompiled = false;
        programLinked = false;
    }
    
}
