// WOLShader fragment stage: one light at the eye, material colours, an optional colour texture;
// fragmentUseTexture 0 draws the flat picking colour selectingAmbient.
precision mediump float;

struct Material {
    vec4 ambient;
    vec4 diffuse;
    vec4 specular;
    float shininess;
};

uniform Material MaterialSource;
uniform int fragmentUseTexture;
uniform vec4 selectingAmbient;
uniform int selected;
uniform sampler2D color_texture;
uniform sampler2D normal_texture;

varying vec3 vNormal;
varying vec2 vTexCoord;
#ifdef NORMAL_MAP
varying vec3 vTangent;
#endif

void main() {
    if (fragmentUseTexture == 0) {
        gl_FragColor = selectingAmbient;
        return;
    }
    vec3 n = normalize(vNormal);
#ifdef NORMAL_MAP
    vec3 t = normalize(vTangent);
    vec3 bump = texture2D(normal_texture, vTexCoord).xyz * 2.0 - 1.0;
    n = normalize(mat3(t, cross(n, t), n) * bump);
#endif
    float diffuse = max(n.z, 0.0);
    float specular = pow(diffuse, max(MaterialSource.shininess, 1.0));
    vec4 base = MaterialSource.diffuse * texture2D(color_texture, vTexCoord);
    vec4 color = MaterialSource.ambient + base * diffuse + MaterialSource.specular * specular;
    if (selected == 1) {
        color = mix(color, MaterialSource.ambient, 0.5);
    }
    gl_FragColor = vec4(color.rgb, MaterialSource.diffuse.a);
}
